package si.brirarel.razglednica.data;

import java.io.Serializable;

/**
 * One billing line of the confirm screen: html text and its colour ("#rrggbb").
 */
public class BillingText implements Serializable {
	private static final long serialVersionUID = 2764906185012393437L;

	private String mColor;
	private String mText;

	public BillingText(String color, String text) {
		mColor = color;
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public String getColor() {
		return mColor;
	}
}
