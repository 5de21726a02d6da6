package sollerix.lib.theme;

import java.io.InputStream;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

/**
 * Theme identifiers backed by XML assets, where each path is "themes/" + themeName + ".xml"
 * (SOLLERIX reads "themes/sollerix.xml"). SOLLERIX must stay declared first, because
 * valuesFiltered drops index 0.
 */
public enum Themes implements ThemeFile {
	SOLLERIX("Sollerix", "sollerix", false, true),

	DEFAULT("Default", "default", false, false),
	OSMARENDER("OsmaRender", "osmarender", false, false),
	TRONRENDER("TronRender", "tronrender", false, false),
	NEWTRON("Newtron", "newtron", false, false),
	OSMGRAY("OsmaGray", "osmagray", false, false);

	private final String displayName;
	private final String themeName;
	private final String path;
	private boolean mapsforgeTheme;
	private boolean isDefaultTheme;

	private Themes(String displayName, String themeName, boolean mapsforgeTheme, boolean isDefaultTheme) {
		this.displayName = displayName;
		this.themeName = themeName;
		this.path = "themes/" + themeName + ".xml";
		this.mapsforgeTheme = mapsforgeTheme;
		this.isDefaultTheme = isDefaultTheme;
	}

	/**
	 * Null, empty and unknown names all fall back to DEFAULT, not to SOLLERIX, even though only
	 * SOLLERIX is flagged as the default theme.
	 */
	public static Themes fromThemeName(String themeName) {
		if (themeName == null || themeName.length() == 0) {
			return DEFAULT;
		}

		for (Themes t : values()) {
			if (t.themeName.equals(themeName)) {
				return t;
			}
		}

		return DEFAULT;
	}

	/**
	 * With freeOnly only SOLLERIX is returned; otherwise every theme except the first declared
	 * one.
	 */
	public static Themes[] valuesFiltered(boolean freeOnly) {
		Themes[] results;
		if (freeOnly) {
			results = new Themes[] {SOLLERIX};
		}
		else {
			results = Themes.values();
			// skip the first theme (SOLLERIX)
			Themes[] filtered = new Themes[results.length - 1];
			for (int i = 1; i < results.length; i++) {
				filtered[i - 1] = results[i];
			}
			results = filtered;
		}

		return results;
	}

	public String getThemeName() {
		return themeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	public boolean isDefault() {
		return isDefaultTheme;
	}

	@Override
	public InputStream getRenderThemeAsStream() {
		return AssetAdapter.readFileAsStream(path);
	}

	@Override
	public boolean isMapsforgeTheme() {
		return mapsforgeTheme;
	}

	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	// The themes are fixed assets: no menu callback or resource provider is kept.
	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return null;
	}

	@Override
	public void setMapsforgeTheme(boolean mapsforgeTheme) {
	}

	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
	}

	@Override
	public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
	}
}
