/*
 * Holds an SMS command syntax with a Vietnamese and an English description read from JSON, and
 * returns one of the two descriptions for a given locale.
 */
package vn.m1s.mkid.model;

import java.util.Locale;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class SyntaxSms {
	private String syntax;
	private String descript_vi;
	private String descript_en;

	public void parseResponse(JSONObject o) {
		try {
			syntax = JsonUtil.getString(o, "syntax");
			// The descriptions sit in a nested descript object; if it is missing, getJSONObject
			// throws after syntax is already set, so both descriptions stay unset.
			JSONObject descript = o.getJSONObject("descript");
			descript_vi = JsonUtil.getString(descript, "vi");
			descript_en = JsonUtil.getString(descript, "en");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDescript(Locale locale) {
		// Only the language code en selects English; every other locale, for example fr, gets the
		// Vietnamese text.
		return locale.getLanguage().equals("en") ? descript_en : descript_vi;
	}

	public String getSyntax() {
		return syntax;
	}

	public void setSyntax(String syntax) {
		this.syntax = syntax;
	}

	public String getDescript_vi() {
		return descript_vi;
	}

	public void setDescript_vi(String descript_vi) {
		this.descript_vi = descript_vi;
	}

	public String getDescript_en() {
		return descript_en;
	}

	public void setDescript_en(String descript_en) {
		this.descript_en = descript_en;
	}

}
