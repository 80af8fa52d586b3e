// Stand-in for the maker's net.gdface.sdk.CodeInfo: one face, with its feature code and facial data.
package net.gdface.sdk;

public class CodeInfo {
	private FRect pos;
	private EyeInfo ei;
	private FAngle angle;
	private byte[] code;
	private byte[] facialData;

	public FRect getPos() {
		return pos;
	}

	public void setPos(FRect pos) {
		this.pos = pos;
	}

	public EyeInfo getEi() {
		return ei;
	}

	public void setEi(EyeInfo ei) {
		this.ei = ei;
	}

	public FAngle getAngle() {
		return angle;
	}

	public void setAngle(FAngle angle) {
		this.angle = angle;
	}

	public byte[] getCode() {
		return code;
	}

	public void setCode(byte[] code) {
		this.code = code;
	}

	public byte[] getFacialData() {
		return facialData;
	}

	public void setFacialData(byte[] facialData) {
		this.facialData = facialData;
	}

	/** coordinates stay in the image they were found in: returns this face */
	public CodeInfo relocate() {
		return this;
	}
}
