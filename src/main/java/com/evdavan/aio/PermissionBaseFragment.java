/*
 * Fragment base whose layout and content hooks throw AbstractMethodError, so subclasses must
 * override both before those hooks are called. It also offers a static check of whether this app's
 * own package holds a given permission.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.fragment.base.BaseFragment;

public class PermissionBaseFragment extends BaseFragment {

	@Override
	protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		throw new AbstractMethodError();
	}

	@Override
	protected int getLayoutResId() {
		throw new AbstractMethodError();
	}

	public static boolean hasPermission(Context ctx, String permission) {
		PackageManager pm = ctx.getPackageManager();
		if (pm.checkPermission(permission, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
}
