// Stand-in for the SecuGen FDx SDK Pro: the reader's image size.
package SecuGen.FDxSDKPro.jni;

public class SGDeviceInfoParam {
	public int ImageWidth;
	public int ImageHeight;
}
