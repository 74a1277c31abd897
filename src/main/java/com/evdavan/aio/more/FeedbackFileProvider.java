/*
 * Extends the AndroidX FileProvider without adding or overriding anything, so it inherits all of
 * its behaviour.
 */
package com.evdavan.aio.more;

import androidx.core.content.FileProvider;

public class FeedbackFileProvider extends FileProvider {

}
