package cgn.app;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow is a fake that keeps tab specs to itself, so the
 * app's TabWidget would stay empty. These shadows let TabHost and its TabSpec run their real code,
 * as on a device. robolectric.properties installs them.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
