package eu.almevik.morena;

public interface Scanner extends Device {
	void setMode(int depth);

	void setResolution(int dpi);

	/**
	 * The frame to scan, in pixels at the resolution set.
	 */
	void setFrame(int x, int y, int width, int height);
}
