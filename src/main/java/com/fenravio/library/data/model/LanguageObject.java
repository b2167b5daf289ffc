package com.fenravio.library.data.model;

/**
 * A language code with the language's name written in that language, e.g. "fr" and "Français".
 */
public class LanguageObject
{
	private String code;
	/**
	 * The display name, paired by index with its code in SettingsActivity.createSettings.
	 */
	private String lang;

	public LanguageObject(String code, String lang)
	{
		this.code = code;
		this.lang = lang;
	}

	public String getCode() { return code; }

	public String getLang() { return lang; }
}
