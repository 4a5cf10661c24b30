package com.lorbera.icr.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of the tab classes only record the tab specs, so no tab activity is
 * ever created. These replace them (robolectric.properties names them) so that the real TabHost
 * starts each tab's activity inside MainActivity, as on a phone.
 */
public final class TabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends HostedActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends HostedActivity {
	}

	@Implements(SdkSandboxActivityAuthority.class)
	public static class NoSandboxActivity {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A tab's activity finds its TabActivity through the real mParent field. */
	@Implements(Activity.class)
	public static class HostedActivity extends ShadowActivity {
		@RealObject
		private Activity hosted;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(hosted, "mParent");
		}
	}
}
