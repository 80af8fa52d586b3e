// Stand-in for the maker's net.gdface.license.RegStatus: why a licence registration failed.
package net.gdface.license;

public enum RegStatus {
	REG_DATA_ERR, REG_INVALID_SERIAL, REG_UNKNOW_ERROR, REG_REACH_UPLIMIT, REG_FAIL_TO_GET_DEVICE_SERIAL
}
