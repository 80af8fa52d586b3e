// Stand-in for the maker's net.gdface.sdk.FaceApiGenericDecorator: the generic interface over a face API instance.
package net.gdface.sdk;

public class FaceApiGenericDecorator {
	protected final BaseFaceApiLocal faceApi;

	public FaceApiGenericDecorator(BaseFaceApiLocal faceApi) {
		this.faceApi = faceApi;
	}
}
