/*
 * Plugs the native SDK into the base license manager: validateLicense test-initializes a throwaway
 * bridge with the license code, getDevicesSerial asks the native engine for the device key code
 * and base64-encodes it, and licenseOnline sends that serial to the registration server through
 * ZYRegister.
 */
package net.sylaren.zyfsdk;

import android.util.Base64;

import com.seltaren.facemodel.SeltaRenEngine;
import com.seltaren.facemodel.ZYRegister;

import java.util.Arrays;

import net.gdface.license.BaseLicenseManager;
import net.gdface.license.RegStatus;
import net.gdface.license.RegisterException;
import net.gdface.utils.Judge;

public class DefaultZyfLicenseManager extends BaseLicenseManager {

	@Override
	public boolean validateLicense(String licenseKey, String licenseCode) {
		if(Judge.isEmpty(licenseKey)||Judge.isEmpty(licenseCode)){
			return false;
		}
		licenseKey = removeZeroEnd(licenseKey);
		licenseCode = removeZeroEnd(licenseCode);
		// The temporary bridge exists only for this check and is destroyed in finally, whether
		// init succeeds, fails or throws.
		ZyfAndroidArmBridge tmp = new ZyfAndroidArmBridge();
		try {
			SdkStatus sdkStatus = ZyfAndroidArmBridge.init(licenseCode,tmp);
			return sdkStatus == SdkStatus.SDK_INIT_OK;
		} finally {
			tmp.destroy();
		}
	}

	@Override
	public String getDevicesSerial(final String licenseKey, int ntype) throws RegisterException {
		byte[] buffer = new byte[256];
		// len carries the buffer capacity in and the length actually written back out; only that
		// many bytes are encoded.
		int[] len = new int[]{buffer.length};
		Arrays.fill(buffer, (byte)0);
		int res = SeltaRenEngine.ZYGetKeyCode(buffer, len, licenseKey, SdkRuntime.getContext());
		 if(res == 0){
			 // Flag 0 is Base64.DEFAULT; any nonzero native result instead becomes
			 // REG_FAIL_TO_GET_DEVICE_SERIAL.
			 return new  String(Base64.encode(buffer, 0,len[0], 0));
		 }else{
			 throw new RegisterException(RegStatus.REG_FAIL_TO_GET_DEVICE_SERIAL);
		 }
	}

	@Override
	public boolean licenseOnlineSupported() {
		return true;
	}
	
	@Override
	public String licenseOnline(String licenseKey) throws RegisterException {
		String encryptionSerial = getDevicesSerial(licenseKey);
		return ZYRegister.onlineAuthorization(encryptionSerial);
	}

	@Override
	public String licenseOnline(String licenseKey, int ntype) throws RegisterException {
		// ntype is ignored; both overloads do the same online exchange.
		return licenseOnline(licenseKey);
	}

}
