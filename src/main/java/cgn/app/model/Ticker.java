/*
 * Holds the ticker's active flag, HTML text, text and background colours and link, and moves them
 * through a Parcel for saved state.
 */
package cgn.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The news ticker: its text (HTML), colours as hex digits without '#', and the link it opens.
 */
public class Ticker implements Parcelable {
	private boolean active;
	private String news;
	private String color;
	private String background;
	private String url;

	public Ticker() {
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getNews() {
		return news;
	}

	public void setNews(String news) {
		this.news = news;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean is written as a single byte, 1 or 0, and the constructor turns any non-zero
		// byte back into true.
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeString(news);
		dest.writeString(color);
		dest.writeString(background);
		dest.writeString(url);
	}

	/**
	 * Reads in exactly the write order: the flag byte, then news, color, background and url.
	 * Reordering either side silently mixes up the strings.
	 */
	protected Ticker(Parcel in) {
		active = in.readByte() != 0;
		news = in.readString();
		color = in.readString();
		background = in.readString();
		url = in.readString();
	}

	public static final Creator<Ticker> CREATOR = new Creator<Ticker>() {
		@Override
		public Ticker createFromParcel(Parcel in) {
			return new Ticker(in);
		}

		@Override
		public Ticker[] newArray(int size) {
			return new Ticker[size];
		}
	};
}
