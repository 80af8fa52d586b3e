/*
 * Implements the local face API on the native bridge for Android, accepting raw matrices, Bitmaps
 * and NV21 frames and converting to RGB where needed. Each native call borrows a bridge instance
 * from a shared commons-pool2 pool and returns it in finally. Before the call, runtime parameters
 * are pushed onto the borrowed instance, with the calling thread's own setting taking precedence
 * over the global one. Detection writes into a per-thread int buffer of 228-int face records, from
 * which face info and angles are read. The static initializer loads the bridge class, builds the
 * pool, may create a concurrency lock and publishes CONTEXT.
 */
package net.sylaren.zyfsdk;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;

import gu.jimgutil.MatrixUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.gdface.image.BaseLazyImage;
import net.gdface.image.ImageErrorException;
import net.gdface.image.LazyImage;
import net.gdface.image.MatType;
import net.gdface.license.LicenseManager;
import net.gdface.sdk.BaseFaceApiLocal;
import net.gdface.sdk.CodeInfo;
import net.gdface.sdk.ContextLoader;
import net.gdface.sdk.FaceApiGenericDecorator;
import net.gdface.sdk.NotFaceDetectedException;
import net.gdface.sdk.fse.FeatureSe;
import net.gdface.utils.Assert;
import net.gdface.utils.ShareLock;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 
 * SELTAREN sdk API包装类
 *
 */
public class FaceApiZyfAndroid extends BaseFaceApiLocal{
	protected FaceApiZyfAndroid()	{	
		// The FDMAX_FACE_COUNT value matches faceBuffer's capacity: 1824 ints is 8 records of 228.
		capacity.put("FDDATA_SIZE", "912");
		capacity.put("FDMAX_FACE_COUNT", "8");
		capacity.put("FEATURE_SIZE", "2056");
		capacity.put("SDK_VERSION", ZyfAndroidArmBridge.SDK_VERSION);
		capacity.put("WEAR_MASK",Boolean.toString(true));
	}	
	/**
	 * 人脸检测结果缓冲区，每个人脸信息占228个int，最多8个人脸
	 */
	private static final ThreadLocal<int[]> faceBuffer = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			// One array per thread, reused across that thread's calls, so concurrent detections
			// never share result storage.
			return new int[1824];
		}
	};
	/**
	 * INSTANCE is initialized before the static block runs, which relies on it when getInstance
	 * fills CONTEXT.
	 */
	private static final FaceApiZyfAndroid INSTANCE = new FaceApiZyfAndroid();
	/**
	 * The generic decorator wraps this same singleton.
	 */
	private static final FaceApiGenericDecorator GENERIC_INSTANCE = new FaceApiGenericDecorator(INSTANCE);
	public static FaceApiZyfAndroid getInstance(){
		
		return INSTANCE;
	}	
	
	/**
	 * @return generic interface instance
	 */
	public static FaceApiGenericDecorator getGenericInstance(){
		return GENERIC_INSTANCE;
	}
	
	/**
	 * @return license manager instance
	 */
	public static LicenseManager licenseManager(){
		return ZyfAndroidArmBridge.LICENSE_MANAGER;
	}
	@Override
	protected MatType getNativeMatrixType(){
		return MatType.RGB;
	}
	@Override
	protected byte[] toNativeMatrix(MatType matType,byte[] matData, int width, int height) {
		// Null data passes through as null and RGB input is returned as the same array; BGR and
		// RGBA are converted with row strides of width*3 and width*4, so a 640-wide RGBA image
		// uses 2560.
		if(null == matData){
			return null;
		}
		Assert.notNull(matType, "matType");
		switch(matType){
		case RGB:
			return matData;
		case BGR:
			return MatrixUtils.RGB2BGR(matData, width, height, width*3);
		case RGBA:
			return MatrixUtils.RGBA2RGB(matData, width, height,width*4);
		case NV21:{
			return MatrixUtils.NV212RGB(matData, width, height);
		}
		default:
			throw new IllegalArgumentException("UNSUPPORTED TARGET MATRIX TYPE "+matType+" for NV21 CONVERTING");			
		}
	}
	/**
	 * Built once in the static block as an unmodifiable map from context fields to this singleton
	 * and its license manager.
	 */
	static final Map<ContextLoader.ContextField, Object> CONTEXT;
	@Override
	protected double nativeCompareCode(byte[] code1, byte[] code2) {
		// Every native entry point follows this pattern: borrow a pooled bridge, use it, and
		// return it in finally so an exception in native code does not keep the instance out of
		// the pool.
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			return instance.compareFeature(code1, code2);
		} finally {
			returnInstance(instance);
		}
	}
	
	@Override
	public void nativeDetectFace(byte[] imgMatrix, int width, int height, List<CodeInfo> faceInfo) {
		// Detect mode 0 is used when the caller gives none.
		nativeDetectFace(imgMatrix, width, height, faceInfo, 0);
	}
	@Override
	public byte[] nativeGetFaceFeature(byte[] imgMatrix, int width, int height, CodeInfo faceInfo) {
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			NativeFaceInfo nativeFaceInfo = instance.toNative(faceInfo);
			// Only the thread count is applied here; the minimum face size is pushed only before
			// detection.
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			// true tells the bridge the matrix is RGB; the NV21 variants pass false.
			return instance.getFeature(imgMatrix, width, height, true, nativeFaceInfo.nativeData);
		} finally {
			returnInstance(instance);
		}
	}
	@Override
	public void nativeDetectFace(byte[] imgMatrix, int width, int height, List<CodeInfo> faceInfo, int detectMod) {
		int[] buffer = faceBuffer.get();
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.minFaceSize);
			// detect returns the face count and fills buffer with one 228-int record per face;
			// with 3 faces the records start at 0, 228 and 456. Faces are appended to the caller's
			// list, which is not cleared first.
			int res = instance.detect(imgMatrix, width, height, detectMod, buffer);
			for (int i = 0; i < res; ++i) {
				NativeFaceInfo nativeFaceInfo = instance.makeNativeFaceInfo(buffer, i*228);
				nativeFaceInfo.setAngle(instance
						.getAngle(imgMatrix, width, height, true, buffer, i*228));
				faceInfo.add(nativeFaceInfo);
			}			
		} finally {
			returnInstance(instance);
		}
	}
	/**
	 * Returns null when faceNum is zero or less; otherwise picks the record whose area, the
	 * difference of ints 3 and 2 times that of ints 1 and 0, is largest. Face 0 at 50*60=3000 and
	 * face 1 at 40*80=3200 selects offset 228.
	 */
	private NativeFaceInfo getMaxFaceInFacePos(ZyfAndroidArmBridge instance,byte[] RGB, int width, int height,boolean isRGB,int[] pFacePos,int faceNum){
		if (faceNum <= 0) {
			return null;
		}
		int maxOffset = 0;
		int maxArea = 0;
		for (int i = 0; i < faceNum; ++i) {
			int offset = i * 228;
			int area = (pFacePos[offset + 3] - pFacePos[offset + 2])
					* (pFacePos[offset + 1] - pFacePos[offset + 0]);
			// Only a strictly larger area replaces the current pick, so ties keep the earliest
			// face and, if no area is positive, the first face wins.
			if (maxArea < area) {
				maxArea = area;// 面积更大时更新最大面积
				maxOffset = offset;// 记录最大人脸信息的偏移
			}
		}              
		NativeFaceInfo nativeFaceInfo = instance
				.makeNativeFaceInfo(pFacePos, maxOffset);
		nativeFaceInfo.setAngle(instance.getAngle(RGB, width, height, isRGB,
				pFacePos, maxOffset));
		return nativeFaceInfo;
	}
	@Override
	public NativeFaceInfo nativeDetectMaxFace(byte[] imgMatrix, int width, int height, int portrait) {
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.minFaceSize);
			int[] pFacePos = faceBuffer.get();
			// The portrait argument is passed as the native detect mode.
			int faceNum = instance.detect(imgMatrix, width, height, portrait, pFacePos);
			return getMaxFaceInFacePos(instance, imgMatrix, width, height, true, pFacePos, faceNum);
		} finally {
			returnInstance(instance);
		}
	}
	
	@Override
	public NativeFaceInfo detectMaxFace(Bitmap bitmap, int portrait) {
		try {
			// The bitmap is converted to the RGB layout getNativeMatrixType names, and image
			// errors surface as RuntimeException.
			BaseLazyImage lazyImg = BaseLazyImage.getLazyImageFactory().create(bitmap);
			byte[] RGB =lazyImg.getMatrixData(getNativeMatrixType());
			return nativeDetectMaxFace(RGB, bitmap.getWidth(), bitmap.getHeight(), portrait);
		} catch (ImageErrorException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public List<CodeInfo> detectFace(Bitmap bitmap, int portrait) {
		try {
			BaseLazyImage lazyImg = BaseLazyImage.getLazyImageFactory().create(bitmap);
			byte[] RGB = lazyImg.getMatrixData(getNativeMatrixType());
			List<CodeInfo> faceInfo = new ArrayList<CodeInfo>();
			nativeDetectFace(RGB, bitmap.getWidth(), bitmap.getHeight(), faceInfo,
					portrait);
			return faceInfo;
		} catch (ImageErrorException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public List<CodeInfo> getCodeInfo(Bitmap bitmap, 
			int faceNum, List<CodeInfo> facePos) throws NotFaceDetectedException{
		// The Bitmap overloads delegate to the base class's LazyImage versions.
		return getCodeInfo(LazyImage.create(bitmap), faceNum, facePos);
	}
	@Override
	public CodeInfo getCodeInfo(Bitmap bitmap,
			CodeInfo facePos) {
		return getCodeInfo(LazyImage.create(bitmap),facePos);
	}
	@Override
	public CodeInfo[] detectAndGetCodeInfo(Bitmap bitmap,int faceNum)
	throws NotFaceDetectedException {
		try {
			// The lazy image is opened before the base detect-and-extract runs.
			return detectAndGetCodeInfo(LazyImage.create(bitmap).open(),faceNum);
		} catch (ImageErrorException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public Boolean nativeWearMask(byte[] RGB,int width,int height,CodeInfo faceInfo){
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			NativeFaceInfo nativeFaceInfo = instance.toNative(faceInfo);
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			return instance.wearMask(RGB, width, height, true, nativeFaceInfo.nativeData);
		} finally {
			returnInstance(instance);
		}
	}
	@Override
	public void nativeNv21DetectFace(byte[] nv21, int width, int height, List<CodeInfo> faceInfo) {
		int[] buffer = faceBuffer.get();
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.minFaceSize);
			// NV21 detection takes no detect mode; records use the same 228-int layout as the RGB
			// path, and false marks the data as NV21 for angle estimation.
			int res = instance.nv21Detect(nv21, width, height, buffer);
			for (int i = 0; i < res; ++i) {
				NativeFaceInfo nativeFaceInfo = instance.makeNativeFaceInfo(buffer, i*228);
				nativeFaceInfo.setAngle(instance
						.getAngle(nv21, width, height, false, buffer, i*228));
				faceInfo.add(nativeFaceInfo);
			}			
		} finally {
			returnInstance(instance);
		}
	}

	@Override
	public byte[] nativeNv21GetFaceFeature(byte[] nv21, int width, int height, CodeInfo faceInfo) {
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			// Unlike the other conversions here, a null faceInfo is rejected up front with a
			// NullPointerException carrying this message.
			NativeFaceInfo nativeFaceInfo = instance.toNative(Preconditions.checkNotNull(faceInfo,"faceInfo is null"));
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			return instance.getFeature(nv21, width, height, false, nativeFaceInfo.nativeData);
		} finally {
			returnInstance(instance);
		}
	}

	@Override
	public CodeInfo[] nativeNv21DetectAndGetFeatures(byte[] nv21, int width, int height) {
		List<CodeInfo> faceInfo = new ArrayList<CodeInfo>();
		// Detection and each feature extraction borrow separate pool instances; faces whose
		// feature comes back null are dropped, so the array may be shorter than the detected
		// count, or empty.
		nativeNv21DetectFace(nv21, width, height, faceInfo);
		List<CodeInfo> out = new ArrayList<>(faceInfo.size());
		for(CodeInfo face:faceInfo){
			face.setCode(nativeNv21GetFaceFeature(nv21, width, height, face));
			if(face.getCode()!=null){
				out.add(face);
			}
		}
		return out.toArray(new CodeInfo[out.size()]);
	}

	@Override
	public Boolean nativeNv21WearMask(byte[] nv21, int width, int height, CodeInfo faceInfo) {
		ZyfAndroidArmBridge instance = applyInstance();
		try {
			NativeFaceInfo nativeFaceInfo = instance.toNative(faceInfo);
			setInstanceParam(instance,ZyfAndroidArmBridge.RuntimeParam.threadNumber);
			return instance.wearMask(nv21, width, height, false, nativeFaceInfo.nativeData);
		} finally {
			returnInstance(instance);
		}
	}
	/**
	 * Shared by all threads; written under globalParamLock's write lock and read under its read
	 * lock.
	 */
	private final
	HashMap<ZyfAndroidArmBridge.RuntimeParam,Object> globalRuntimeParams = new HashMap<>();
	private final
	ReentrantReadWriteLock globalParamLock = new ReentrantReadWriteLock();
	/**
	 * Per-thread parameter maps, created lazily by setLocalRuntimeParam and dropped by
	 * removeLocalRunTimeParam.
	 */
	private static final
	ThreadLocal<Map<ZyfAndroidArmBridge.RuntimeParam,Object>> localRuntimeParams=new ThreadLocal<Map<ZyfAndroidArmBridge.RuntimeParam,Object>>();
	/**
	 * 设置全局运行时参数
	 * @param name
	 * 			参数名
	 * @param value
	 * 			参数值
	 * @return {@link FaceApiZyfAndroid}实例
	 */
	public FaceApiZyfAndroid setGlobalRuntimeParam(ZyfAndroidArmBridge.RuntimeParam name,Object value){
		Assert.notNull(name, "name");
		globalParamLock.writeLock().lock();
		try {
			globalRuntimeParams.put(name, value);
		} finally{
			globalParamLock.writeLock().unlock();
		}
		return this;
	}
	/**
	 * 设置本线程局部的运行时参数，线程局部参数的优先级比全局参数高
	 * @param name
	 * 			参数名
	 * @param value
	 * 			参数值
	 * @return {@link FaceApiZyfAndroid}实例
	 */
	public FaceApiZyfAndroid setLocalRuntimeParam(ZyfAndroidArmBridge.RuntimeParam name,Object value){
		Assert.notNull(name, "name");
		// The map is created on this thread's first call, so a local parameter never affects other
		// threads.
		Map<ZyfAndroidArmBridge.RuntimeParam,Object> m = localRuntimeParams.get();
		if(m == null){
			m = new HashMap<>();
			localRuntimeParams.set(m);
		}
		m.put(name, value);
		return this;
	}
	/**
	 * 删除当前线程局部运行时参数
	 * @return {@link FaceApiZyfAndroid}实例
	 */
	public FaceApiZyfAndroid removeLocalRunTimeParam(){
		// Afterwards this thread falls back to the global parameters.
		localRuntimeParams.remove();
		return this;
	}
	/**
	 * 使用线程局部参数表或全局参数表对ZYF实例设置指定的运行时参数
	 * @param instance
	 * @param name
	 */
	private void 
	setInstanceParam(ZyfAndroidArmBridge instance,ZyfAndroidArmBridge.RuntimeParam name){
		// A name present in the thread's map wins even when its value is null; if neither map
		// holds the name, nothing is set and the instance keeps its current value.
		Map<ZyfAndroidArmBridge.RuntimeParam,Object> m = localRuntimeParams.get();
		if(null!=m && m.containsKey(name)){
			instance.setRuntimeParam(name, m.get(name));
		}else{
			globalParamLock.readLock().lock();
			try{
				if(globalRuntimeParams.containsKey(name)){
					instance.setRuntimeParam(name, globalRuntimeParams.get(name)) ;
				}
			}finally {
				globalParamLock.readLock().unlock();
			}
		}
	}
	public FeatureSe getFeatureSe() {
		return ZyfFeatureSe.INSTANCE;
	}
	
	private static final GenericObjectPool<ZyfAndroidArmBridge> pool ;
	static{
		try {
			// Forces the bridge class's static initialization before the pool is built; a failure
			// aborts initialization of this class.
			Class.forName(ZyfAndroidArmBridge.class.getName());
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// Only JMX registration is changed; the other pool settings keep their commons-pool2
		// defaults.
		config.setJmxEnabled(false);
		pool = new GenericObjectPool<ZyfAndroidArmBridge>(new BridgeInstanceFactory(),config);
		int concurrency = ZyfAndroidArmBridge.CONFIG.getConcurrency();
		// The concurrency lock is only assigned for a positive configured concurrency; zero or
		// less leaves it unchanged.
		if(concurrency>0){
			concurrentLock = new ShareLock(concurrency);
		}
		Map<ContextLoader.ContextField, Object> m = new HashMap<>();
		m.put(ContextLoader.ContextField.INSTANCE, getInstance());
		m.put(ContextLoader.ContextField.LICENCE_MANAGER, licenseManager());
		CONTEXT = Collections.unmodifiableMap(m);
	}

	private static ZyfAndroidArmBridge applyInstance() {
		try {
			 // Runtime exceptions propagate unchanged, while checked exceptions from borrowing are
			 // wrapped in RuntimeException.
			 return pool.borrowObject();
		}catch(RuntimeException e){
			throw e;
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}

	private static void returnInstance(ZyfAndroidArmBridge obj) {
		// The object must be the one borrowed from this pool; every caller here hands back exactly
		// what applyInstance gave it.
		pool.returnObject(obj);
	}
}
