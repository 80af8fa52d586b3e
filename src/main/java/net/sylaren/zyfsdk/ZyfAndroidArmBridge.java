/*
 * Wraps the native face engine behind one handle per instance: init() reads the license from the
 * shared manager, decodes it and opens the handle, and destroy() releases it. The detection
 * methods fill a caller-supplied int array with fixed 228-int records, one per face. Later calls
 * (feature extraction, mask and quality checks, eye lookup) take those records back as input.
 * Non-zero engine returns become SdkRuntimeException carrying the mapped SdkStatus, except in the
 * two detect methods, which return 0. makeNativeFaceInfo and toNative turn one record into a
 * NativeFaceInfo with its rectangle, eyes and raw bytes.
 */
package net.sylaren.zyfsdk;

import android.util.Base64;

import com.seltaren.facemodel.SeltaRenEngine;

import gu.jimgutil.MatrixUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceLoader;

import net.gdface.license.LicenseManager;
import net.gdface.sdk.CodeInfo;
import net.gdface.sdk.EyeInfo;
import net.gdface.sdk.FAngle;
import net.gdface.sdk.FRect;
import net.gdface.utils.Assert;
import net.gdface.utils.BufferUtils;
import net.gdface.utils.Judge;
import net.gdface.utils.SimpleLog;

/**
 * zyf SDK的桥接封装
 */
public class ZyfAndroidArmBridge{
	
	public static final ZyfAndroidConfigProvider CONFIG = getConfigProvider();
	public static final LicenseManager LICENSE_MANAGER = new DefaultZyfLicenseManager();

	public static final String SDK_VERSION = "ZYFSDK";

	static {
		SimpleLog.log("ZyfAndroid Config INSTANCE:{}",DefaultZyfAndroidConfig.toString(CONFIG));
		// Static fields are set in textual order, so CONFIG and LICENSE_MANAGER already exist when
		// this block logs the config and installs the license.
		LICENSE_MANAGER.installLicenseIfSPIAvailable();
	}
	
	/**
	 * One-slot array so the engine can write the native handle back. It is passed to each engine
	 * call except the NV21-to-RGB conversion, and destroy() sets it back to 0.
	 */
	final long[] pHandle = new long[1]; 

	/**
	 * Cached feature length, where 0 means it has not been fetched yet; volatile lets
	 * getFeatureSize read it outside the lock.
	 */
	private volatile int featureSize=0;
	private static ZyfAndroidConfigProvider getConfigProvider(){
		ServiceLoader<ZyfAndroidConfigProvider> providers = ServiceLoader.load(ZyfAndroidConfigProvider.class);
		Iterator<ZyfAndroidConfigProvider> itor = providers.iterator();
		if(!itor.hasNext()){
			return new DefaultZyfAndroidConfig();
		}
		// Only the first provider the iterator yields is used.
		return itor.next();
	}

    
    ZyfAndroidArmBridge(){
    }
    
    /**
     * Compared against SDK_INIT_OK by init and destroy; setRuntimeParam overwrites it with the
     * error status when an engine call fails.
     */
    private SdkStatus status = SdkStatus.SDK_UNINITIALIZED;
    
    SdkStatus getStatus() {
		return status;
	}
    
    /**
     * 初始化
     * @param licenseCode Base64编码的授权码
     * @param instance 
     * @return
     */
    static  SdkStatus init(String licenseCode,ZyfAndroidArmBridge instance) {
		// Returns early when already initialized, so a second call does not open another handle.
		// The result is returned rather than stored here, because sdkInit stores it. An engine
		// return of 0 becomes SDK_INIT_OK; any other value goes through jniCode, so for example 8
		// gives ZY_E_LIBFILE_NOT_FOUNT.
		if (SdkStatus.SDK_INIT_OK == instance.status) {
			return instance.status;
		}
    	byte[] bpKeyCode  = Base64.decode(licenseCode,Base64.DEFAULT);
		int flag = SeltaRenEngine.ZYInitFace(instance.pHandle, bpKeyCode, SdkRuntime.getContext());
		return flag==0?SdkStatus.SDK_INIT_OK:SdkStatus.jniCode(flag);
    }
    /**
     * @param licenseKey
     * @param licenseCode
     * @throws SdkInitException
     */
    private void sdkInit(String licenseKey,String licenseCode) throws SdkInitException {
		if (SdkStatus.SDK_INIT_OK == status) {
			return;
		}
		// A failed attempt leaves status at the error constant rather than SDK_INIT_OK, so the
		// next call tries the native init again.
		status=init(licenseCode,this);
		//检测初始化返回状态
		if (status != SdkStatus.SDK_INIT_OK) {
			SimpleLog.log("detect module: {}", status.msg);
			throw new SdkInitException(status);
		}
    }
    /**
     * 初始化SDK环境
     * @throws SdkInitException
     */
    ZyfAndroidArmBridge init() throws SdkInitException {
        final String licenseKey = LICENSE_MANAGER.getLicenseKey();
        final String licenseCode =LICENSE_MANAGER.getLicenseCode();
        if (Judge.isEmpty(licenseKey)) {
            throw new SdkInitException("EMPTY licenseKey,must call setLicenseKey() firstly");
        } else if (Judge.isEmpty(licenseCode)) {
            throw new SdkInitException("EMPTY licenseCode,must call setLicenseCode() firstly");
        } else {// 初始化
            sdkInit(licenseKey,licenseCode);
        }
        // Returns this so init() can be chained straight after construction.
        return this;
    }

	/**
	 * 释放SDK内部资源
	 */
	void destroy() {
		// Does nothing unless initialized, so a second destroy() call has no effect.
		if (SdkStatus.SDK_INIT_OK == status) {
			status = SdkStatus.SDK_UNINITIALIZED;
			SeltaRenEngine.ZYReleaseFace(pHandle); 
			pHandle[0] = 0;
		}
	}
    
    /**
     * 比较人脸特征值相似度
     * @param feature1
     * @param feature2
     * @return
     */
	public double compareFeature(byte[] feature1, byte[] feature2){
		float []frvalue = new float[1];
		int ret = SeltaRenEngine.ZYCompareFaceFeatureMix(pHandle, feature1, feature2, frvalue);
	    if (ret != 0) {
	    	throw new SdkRuntimeException(SdkStatus.jniCode(ret));
	    }
		return frvalue[0];
	}
	/**
	 * 根据RGB24位图像进行人脸检测<br>
	 * @param RGB
	 * @param pFacePos
	 * @return
	 */
	public int detect(byte[] RGB, int width, int height, int portrait, int[] pFacePos) {
		SeltaRenEngine.ZYSetPortrait(pHandle, portrait);
		// The stride width*3 assumes tightly packed 3-byte pixels. Detection receives both the
		// grey copy and the RGB data.
		byte[] GRAY = MatrixUtils.RGB2GRAY(RGB, width, height, width * 3);
		// Capacity in faces is the array length divided by 228, so a 2280-int array allows 10
		// faces. The engine writes back the number found, which is returned; a failing call
		// returns 0, the same as a frame with no faces.
		int[] pnDetectFaceNum = new int[] { pFacePos.length / 228};
		int ret = SeltaRenEngine.ZYDetectMultiFaceByRGB(pHandle, GRAY, RGB, width, height, pFacePos, pnDetectFaceNum);
		return ret == 0 ? pnDetectFaceNum[0] : 0;
	}
	/**
	 * 根据人脸图像生成计算人脸信息
	 * @param matrix 位图像素数据矩阵(RGB接口用RGB)
	 * @param width 位图的宽度
	 * @param height 位图的高度
	 * @param isRGB 是图片是否是RGB
	 * @param pFacePos 人脸数据
	 * @return byte[] 人脸特征值
	 */
	public byte[] getFeature(byte[] matrix, int width, int height, boolean isRGB, int[] pFacePos){
		// NV21 input is first converted into a new buffer of width*height*3 bytes, so feature
		// extraction always runs on RGB.
		if (!isRGB) {
			byte[] rgb = new byte[width * height * 3];
			int ret = SeltaRenEngine.ZYNV21TORGB(width, height, matrix, rgb);
			if (ret != 0) {
				throw new SdkRuntimeException(SdkStatus.jniCode(ret));
			}
			matrix=rgb;
		}
        byte [] buffer =new byte[getFeatureSize()];
		int ret = SeltaRenEngine.ZYGetFaceFeatureEx(pHandle, matrix, width, height, pFacePos, buffer);
	    if (ret != 0) {
	    	throw new SdkRuntimeException(SdkStatus.jniCode(ret));
	    }
		return buffer;
	}
	/**
	 * @param matrix 位图像素数据矩阵(RGB接口用RGB)
	 * @param width 位图的宽度
	 * @param height 位图的高度
	 * @param isRGB 是图片是否是RGB
	 * @param pFacePos 人脸数据
	 * @return 戴面罩返回true，否则返回false
	 */
	public boolean wearMask(byte [] matrix, int width, int height, boolean isRGB, int[] pFacePos) {
		int ret=0;
		if (!isRGB) {
			byte[] rgb = new byte[width * height * 3];
			ret = SeltaRenEngine.ZYNV21TORGB(width, height, matrix, rgb);
			if (ret != 0) {
				throw new SdkRuntimeException(SdkStatus.jniCode(ret));
			}
			matrix = rgb;
			// The portrait setting is reset to 0 on the handle and stays in effect for later
			// calls.
			SeltaRenEngine.ZYSetPortrait(pHandle, 0);
		}
		int[] pnRst = new int[1];
		float[] pfScore = new float[2];
		ret = SeltaRenEngine.ZYJudgeMask(pHandle, matrix, width, height, pFacePos, pnRst,pfScore);
		if (ret != 0) {
			throw new SdkRuntimeException(SdkStatus.jniCode(ret));
		}
		// Only a result of 1 counts as masked; the two scores written to pfScore are discarded.
		return pnRst[0] == 1;
	}
	/**
	 * 照片质量打分，判断也角度信息
	 * @param matrix 位图像素数据矩阵(RGB接口用RGB)
	 * @param width 位图的宽度
	 * @param height 位图的高度
	 * @param isRGB 是否RGB图片
	 * @param pFacePos 人脸数据
     * @param offset pFacePos中人脸数据的起始位置
	 */
	void judgeFaceQuality(byte[] matrix, int width, int height, boolean isRGB, int[] pFacePos, int offset, int[] pnFaceScore,
			float[] pfFacePose) {
		if (isRGB) {
			matrix = MatrixUtils.RGB2GRAY(matrix, width, height, width * 3);
		}
		int ret = SeltaRenEngine.ZYJudgeFaceQuality(pHandle, matrix, width, height,//
				Arrays.copyOfRange(pFacePos, offset, offset + 228), pnFaceScore,pfFacePose);
	    if (ret != 0) {
	    	throw new SdkRuntimeException(SdkStatus.jniCode(ret));
	    }
	}
	/**
	 * 根据NV21位图数据结构进行人脸检测
	 * @param nv21
	 * @param pFacePos
	 * @return
	 */
	public int nv21Detect(byte[] nv21, int width, int height,int[] pFacePos) {
		SeltaRenEngine.ZYSetPortrait(pHandle, 0);
		 int[] pnDetectFaceNum = new int[] { pFacePos.length / 228};
		int ret = SeltaRenEngine.ZYDetectMultiFaceAndEyeEx(pHandle, nv21, width, height, pFacePos, pnDetectFaceNum);
		return ret == 0 ? pnDetectFaceNum[0] : 0;
	}

	/**
	 * Double-checked lazy load: the unlocked read avoids taking the lock after the first fetch,
	 * and the second check inside the lock keeps two threads from both querying the engine. A
	 * failing query throws and leaves the cache at 0, so the next call tries again.
	 */
	int getFeatureSize() {
		if(0==featureSize){
			synchronized(this){
				if (0==featureSize) {
					final int[] out = new int[1];
					int ret = SeltaRenEngine.ZYGetFeatureSize(pHandle, out);
					if (ret != 0) {
						throw new SdkRuntimeException(SdkStatus.jniCode(ret));
					} else {
						featureSize = out[0];
					}
				}
			}
		}
		return featureSize;
	}
	/**
	 * 获取眼睛信息
	 * @see ZyfAndroidArmBridge#detect(byte[], int, int, int, int[])
	 * @param pFacePos 检测方法返回的人脸信息
	 * @return int[左x,左y,右x,右y]
	 */
	int []getEyes(int []pFacePos){
		int []pEyePos = new int[4];
		int ret = SeltaRenEngine.ZYGetEyes(pHandle, pFacePos, pEyePos);
		if (ret != 0) {
			throw new SdkRuntimeException(SdkStatus.jniCode(ret));
		}
		return pEyePos;
	}
	
	/**
	 * 读取人脸角度信息
	 * @param matrix
	 * @param width
	 * @param height
	 * @param isRGB
	 * @param pFacePos
	 * @param offset
	 * @return
	 */
	FAngle getAngle(byte[] matrix, int width, int height, boolean isRGB, int[] pFacePos,int offset) {
		int[] pnFaceScore = new int[2];
		float[] pfFacePose = new float[4];
		judgeFaceQuality(matrix, width, height, isRGB, pFacePos,offset, pnFaceScore, pfFacePose);
		// Only the pose array is used: entries 2, 0 and 1 are truncated to int and passed in that
		// order, with 0f as the last argument. The two face scores are dropped.
		return new FAngle((int) pfFacePose[2], (int) pfFacePose[0], (int) pfFacePose[1], 0f);
	}
	private void initNativeFaceInfo(NativeFaceInfo nativeFaceInfo,final int[] nativeData,int start){
		// Checks that start is non-negative and that at least 228 ints remain after it, then
		// copies that record so the face info does not share the caller's array.
		Assert.isTrue(start>=0,"start>=0", "invalid start");
		Assert.isTrue(nativeData!=null && nativeData.length-start>=228,"nativeData!=null && nativeData.length-start>=CaffeMobile.FDDATA_LEN", "invalid nativeData");
		nativeFaceInfo.nativeData= new int[228];
		System.arraycopy(nativeData, start, nativeFaceInfo.nativeData, 0, nativeFaceInfo.nativeData.length);
		// Existing rectangle and eye objects are reused when present. Width is right minus left
		// and height is bottom minus top, so left 100 and right 260 give a width of 160.
		FRect pos = nativeFaceInfo.getPos();
		if (pos == null) {
			pos = new FRect();
		}
		pos.setLeft(nativeFaceInfo.nativeData[NativeFaceInfo.FieldIndex.FRECT_LEFT.ordinal()]);
		pos.setTop(nativeFaceInfo.nativeData[NativeFaceInfo.FieldIndex.FRECT_TOP.ordinal()]);
		pos.setWidth(nativeFaceInfo.nativeData[NativeFaceInfo.FieldIndex.FRECT_RIGHT.ordinal()] - pos.getLeft());
		pos.setHeight(nativeFaceInfo.nativeData[NativeFaceInfo.FieldIndex.FRECT_BOTTOM.ordinal()] - pos.getTop());
		nativeFaceInfo.setPos(pos);
		EyeInfo ei = nativeFaceInfo.getEi();
		if (ei == null) {
			ei = new EyeInfo();
		}
		int[] pEyePos = getEyes(nativeFaceInfo.nativeData);
		ei.setLeftx(pEyePos[0]);
		ei.setLefty(pEyePos[1]);
		ei.setRightx(pEyePos[2]);
		ei.setRighty(pEyePos[3]);
		nativeFaceInfo.setEi(ei);
		// Stores the record as bytes; toNative reads it back with asIntArray.
		nativeFaceInfo.setFacialData(BufferUtils.asByteArray(nativeFaceInfo.nativeData));
	}
	/**
	 * 由原始数据生成{@link NativeFaceInfo}实例
	 * @param nativeData
	 * @param start
	 * @return
	 */
	NativeFaceInfo makeNativeFaceInfo(final int[] nativeData,int start){
		NativeFaceInfo nativeFaceInfo = new NativeFaceInfo();
		initNativeFaceInfo(nativeFaceInfo, nativeData, start);
		return nativeFaceInfo;
	}
	/**
	 * 将{@link CodeInfo}实例转换为{@link NativeFaceInfo}实例
	 * @param code
	 * @return
	 */
	NativeFaceInfo toNative(CodeInfo code){
		// Null stays null, and an existing NativeFaceInfo is returned unchanged. Any other
		// CodeInfo must carry facialData, which is read from index 0 as one record, and it keeps
		// its angle.
		if (null == code) {
			return null;
		}
		if (code instanceof NativeFaceInfo) {
			return (NativeFaceInfo) code;
		}
		NativeFaceInfo nativeFaceInfo = new NativeFaceInfo();
		byte[] facialData = code.getFacialData();
		Assert.notNull(facialData, "facialData");
		initNativeFaceInfo(nativeFaceInfo, BufferUtils.asIntArray(facialData), 0);
		nativeFaceInfo.setAngle(code.getAngle());
		return (NativeFaceInfo) nativeFaceInfo.relocate();
	}


	public enum RuntimeParam {
		/* 检测线程数量 */
		threadNumber,
		/* 最小检测脸大小 */
		minFaceSize,
		/* 人脸方向 */
		portrait
	}
	/**
	 * The value must be an Integer or null, because it is cast to int; null picks the default of 1
	 * thread, a minimum face size of 60 or portrait 0. Thread counts below 1 and minimum face
	 * sizes outside 60 to 300 are ignored without error. An engine failure stores the mapped
	 * status and then throws.
	 */
	public ZyfAndroidArmBridge setRuntimeParam(RuntimeParam name, Object value) throws SdkRuntimeException {
		Assert.notNull(name, "name");
		int ret=0;
		switch (name) {
		case threadNumber:
			final int threadNumber = null != value ? (int)value : 1;
			if (threadNumber > 0) {
				ret = SeltaRenEngine.ZYSetThreadNum(pHandle, threadNumber);
				if (ret != 0) {
					status = SdkStatus.jniCode(ret);
					throw new SdkRuntimeException(status);
				}
			}
			break;
		case minFaceSize:
			final int minFaceSize = null != value? (int)value:60;
			if(minFaceSize>=60&&minFaceSize<=300){
				ret = SeltaRenEngine.ZYSetMinFace(pHandle, minFaceSize);
				if (ret != 0) {
					status = SdkStatus.jniCode(ret);
					throw new SdkRuntimeException(status);
				}
			}
			break;
		case portrait:
			final int iPortrait = null != value ? (int)value : 0;
			ret = SeltaRenEngine.ZYSetPortrait(pHandle, iPortrait);
			if (ret != 0) {
				status = SdkStatus.jniCode(ret);
				throw new SdkRuntimeException(status);
			}
			break;
		default:
			throw new IllegalArgumentException(SimpleLog.logString("INVALID parameter name: {}",name));
		}
		return this;
	}
}
