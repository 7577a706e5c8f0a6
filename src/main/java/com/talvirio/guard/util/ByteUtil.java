/*
 * Turns byte counts into short strings with B, K, M or G suffixes in steps of 1024, strips such
 * suffixes again, and turns a megabyte string back into bytes.
 */
package com.talvirio.guard.util;

/**
 * 流量单位换算器
 */
public class ByteUtil {

    private static final String BYTE_SHORT = "B";
    private static final String KILO_BYTE_SHORT = "K";
    private static final String MEGA_BYTE_SHORT = "M";
    private static final String GIGA_BYTE_SHORT = "G";
    
    public static String formatMbUp(long bytes){
    	// 默认1024是1k
    	float bytesTemp = bytes / (1024.0f * 1024.0f);
    	String result = String.format("%.2f" + MEGA_BYTE_SHORT, bytesTemp)
    			.replace(".00", "");
    	// 超出1024就转换
    	if (bytesTemp > 1024) {
    		bytesTemp = bytesTemp / 1024.0f;
        	result = String.format("%.2f" + GIGA_BYTE_SHORT, bytesTemp)
        			.replace(".00", "");
    	}
    	return result;
    }
    
    public static String formatToMb(long bytes){
        // 默认1024是1k
        float bytesTemp = bytes / (1024.0f * 1024.0f);
        String result = String.format("%.2f" + MEGA_BYTE_SHORT, bytesTemp)
                .replace(".00", "");
        return result;
    }
    
	/**
	 * 将流量转换为标准显示格式
	 * 
	 * @param bytes
	 * @return
	 */
	public static String format(long bytes) {
		// Each step divides by 1024 only while the value is strictly above 1024, so 1024 stays
		// "1024B" while 1536 becomes "1.5K".
		float bytesTemp = bytes;
		String result = String.format("%.0f" + BYTE_SHORT, bytesTemp);
		// 默认1024是1k
		if (bytesTemp > 1024) {
			bytesTemp = bytesTemp / 1024.0f;
			result = String.format("%.1f" + KILO_BYTE_SHORT, bytesTemp).replace(".0",
					"");
		}
		if (bytesTemp > 1024) {
			bytesTemp = bytesTemp / 1024.0f;
			result = String.format("%.2f" + MEGA_BYTE_SHORT, bytesTemp).replace(
					".00", "");
		}
		if (bytesTemp > 1024) {
			bytesTemp = bytesTemp / 1024.0f;
			result = String.format("%.2f" + GIGA_BYTE_SHORT, bytesTemp).replace(
					".00", "");
		}

		return result;
	}

	public static String removeUnit(String data) {
		String result;
		// The unit is picked by the last character; any other ending falls to the G branch, and
		// replace removes every occurrence of that letter, not just the last.
		if (data.endsWith(BYTE_SHORT)) {
			result = data.replace(BYTE_SHORT, "");
		} else if (data.endsWith(KILO_BYTE_SHORT)) {
			result = data.replace(KILO_BYTE_SHORT, "");
		} else if (data.endsWith(MEGA_BYTE_SHORT)) {
			result = data.replace(MEGA_BYTE_SHORT, "");
		} else {
			result = data.replace(GIGA_BYTE_SHORT, "");
		}

		return result;
	}

	/**
	 * 流量MB转制bytes
	 * @param data MB为单位
	 * @return bytes流量值
	 */
	public static long MbToBytes(String data) {
		// "1.5" gives 1572864; the cast drops any fraction of a byte, and non-numeric text throws
		// NumberFormatException.
		return  (long) (Double.valueOf(data) * 1024 * 1024);
	}
	
}
