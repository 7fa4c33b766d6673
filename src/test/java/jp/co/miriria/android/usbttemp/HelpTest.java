/*
 * Checks which language and which sections the Help screen shows. The outcome depends on the
 * locale, the sp_setting_display_language preference and whether the companion package is
 * installed.
 */
package jp.co.miriria.android.usbttemp;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HelpTest extends Host {

    @Test
    public void englishHelpWithTheLanguageSettingForcedOffOutsideJapan() {
        // Under the default, non-Japanese locale, the true setting is overwritten with false, the
        // language switch is hidden and the English texts show.
        sp.edit().putBoolean("sp_setting_display_language", true).apply();
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(string(R.string.eng_help_main), text(help, R.id.text_help_main));
        assertEquals(string(R.string.eng_help_firmwareupdate), text(help, R.id.text_help_firmwareupdate));
        assertFalse(sp.getBoolean("sp_setting_display_language", true));
        assertEquals(View.GONE, help.findViewById(R.id.layout_help_language).getVisibility());
        // Without the companion package, the debug and calibration sections stay hidden.
        assertEquals(View.GONE, help.findViewById(R.id.help_debug).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.help_calibration).getVisibility());
    }

    /**
     * The ja-rJP qualifier runs this test in a Japanese locale. There the setting is kept and
     * selects the Japanese texts.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseHelpInJapanWithTheLanguageSettingOn() {
        sp.edit().putBoolean("sp_setting_display_language", true).apply();
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(string(R.string.jpn_help_main), text(help, R.id.text_help_main));
        assertEquals(View.VISIBLE, help.findViewById(R.id.layout_help_language).getVisibility());
    }

    @Test
    public void theCompanionPackageShowsTheDebugCalibrationAndParameterSections() {
        // With the companion installed, all five debug, calibration and parameter sections show,
        // and the texts are still English.
        companion();
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        for (int id : new int[] { R.id.help_debug, R.id.help_setting_calibration, R.id.help_setting_parameter,
                R.id.help_calibration, R.id.help_parameter }) {
            assertEquals(View.VISIBLE, help.findViewById(id).getVisibility());
        }
        assertEquals(string(R.string.eng_help_calibration), text(help, R.id.text_help_calibration));
    }
}
