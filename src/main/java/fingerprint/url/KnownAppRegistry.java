package fingerprint.url;

import java.util.HashMap;
import java.util.Map;

/**
 * Packages whose presence the risk check reports: hook frameworks, root managers and
 * automation tools. fingerprintNames maps a package to the short code sent in the report,
 * displayNames to a readable name.
 */
public final class KnownAppRegistry {
    public static final Map<String, String> fingerprintNames = new HashMap<>();
    public static final Map<String, String> displayNames = new HashMap<>();

    static {
        add("de.robv.android.xposed.installer", "xp", "Xposed Installer");
        add("org.meowcat.edxposed.manager", "edxp", "EdXposed Manager");
        add("org.lsposed.manager", "lsp", "LSPosed");
        add("com.saurik.substrate", "sub", "Substrate");
        add("com.topjohnwu.magisk", "mgk", "Magisk");
        add("eu.chainfire.supersu", "su", "SuperSU");
        add("com.github.uiautomator", "uia", "UiAutomator");
        add("com.cyjh.mobileanjian", "ajs", "Mobile Anjian");
        add("com.touchsprite.android", "tsp", "TouchSprite");
    }

    private KnownAppRegistry() {
    }

    private static void add(String pkg, String code, String name) {
        fingerprintNames.put(pkg, code);
        displayNames.put(pkg, name);
    }
}
