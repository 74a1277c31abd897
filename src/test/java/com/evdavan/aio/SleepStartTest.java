/*
 * Taps the start button on MainActivity's sleep tab and checks where the night goes. With the
 * microphone granted, a section is opened and SleepingActivity starts at once. Without it,
 * GuidePermissionActivity comes first, and SleepingActivity follows once the guide returns any
 * result. nextStarted skips other screens started in between.
 */
package com.evdavan.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.sleep.data.SleepRepositoryFactory;

import com.evdavan.aio.sleeping.SleepingActivity;
import com.garsatix.snore.insomnia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting a night on the sleep tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepStartTest {

    @Before
    public void setUp() {
        // Gives each test fresh database helpers, EventBus and a clock at the real time.
        SleepTestSupport.reset();
    }

    @Test
    public void startOpensASectionAndTheSleepingScreen() {
        SleepTestSupport.setMicrophone(true);
        FragmentActivity host = SleepTestSupport.startSleepTab();

        host.findViewById(R.id.button_container).performClick();

        // The section under the current section id now carries mark 1.
        assertEquals(1, SleepRepositoryFactory.getInstance().getSectionByEndId(SleepTestSupport.sectionId()).getSectionMark());
        assertNotNull(SleepTestSupport.nextStarted(host, SleepingActivity.class));
    }

    @Test
    public void withoutTheMicrophoneThePermissionGuideComesFirst() {
        SleepTestSupport.setMicrophone(false);
        FragmentActivity host = SleepTestSupport.startSleepTab();

        host.findViewById(R.id.button_container).performClick();

        Intent guide = SleepTestSupport.nextStarted(host, GuidePermissionActivity.class);
        assertNotNull(guide);
        // Until the guide answers, SleepingActivity has not been started.
        assertNull(SleepTestSupport.nextStarted(host, SleepingActivity.class));
        // Whatever the guide answers, the night goes on in SleepingActivity.
        shadowOf(host).receiveResult(guide, Activity.RESULT_CANCELED, null);
        assertNotNull(SleepTestSupport.nextStarted(host, SleepingActivity.class));
    }
}
