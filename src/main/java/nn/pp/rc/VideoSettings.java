package nn.pp.rc;

/**
 * The device's video settings, as the video settings message (8) carries them.
 */
public class VideoSettings {
	public int brightness;
	public int contrast_red;
	public int contrast_green;
	public int contrast_blue;
	public int clock;
	public int phase;
	public int x_offset;
	public int y_offset;
	public int x_res;
	public int y_res;
	/**
	 * When above 0, VideoSettingsFrame uses this as the vertical offset slider's top value.
	 */
	public int refresh;
	public int y_max_offset;
}
