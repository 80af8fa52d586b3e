// Stand-in for the maker's net.gdface.sdk.EyeInfo: the centres of both eyes.
package net.gdface.sdk;

public class EyeInfo {
	private int leftx;
	private int lefty;
	private int rightx;
	private int righty;

	public int getLeftx() {
		return leftx;
	}

	public void setLeftx(int leftx) {
		this.leftx = leftx;
	}

	public int getLefty() {
		return lefty;
	}

	public void setLefty(int lefty) {
		this.lefty = lefty;
	}

	public int getRightx() {
		return rightx;
	}

	public void setRightx(int rightx) {
		this.rightx = rightx;
	}

	public void setRighty(int righty) {
		this.righty = righty;
	}
}
