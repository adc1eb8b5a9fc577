/*
 * Maps the SIM's mobile network code (MCC+MNC, such as "46002") to one of three operator
 * constants, or to MobileOperatorsError when nothing matches. It reads the code from the IMSI
 * prefix, the SIM operator string, or a per-slot method found by reflection. CheckMobileNetIsSpec
 * chains the first two as primary and fallback.
 */
package com.zenletix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class MobileNetMgr {

	public static final int MobileOperatorsError = 0;
	/**
	 * The constant values match the codes they stand for, but "46002" also maps to 46000, so no
	 * result is ever 46002.
	 */
	public static final int MobileOperatorsCMCC = 46000;
	public static final int MobileOperatorsCUCC = 46001;
	public static final int MobileOperatorsCTCC = 46003;
    /////////////////////////////////////////////////////////////////////////双卡获取运营商
    public static int getOperatorBySlot(Context context, int slotID) 
    {
        String simOperator = null;
        int operator = MobileOperatorsError;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The method is looked up by name at run time. If the device's TelephonyManager lacks it,
        // getMethod throws, the catch logs it and the result stays MobileOperatorsError.
        try {
                Class<?> mLoadClass = Class.forName("android.telephony.TelephonyManager");
                Class<?>[] getSimIdParams = new Class[1];
                getSimIdParams[0] = Integer.TYPE;
                Method getSimOperatorGemini = mLoadClass.getMethod("getSimOperatorGemini", getSimIdParams); // 获取SIM卡运营商
                Object[] obParameter = new Object[1];
                obParameter[0] = slotID;
                Object obOperator = getSimOperatorGemini.invoke(telephonyManager, obParameter);
                if (obOperator != null) {
                	simOperator = obOperator.toString();
                	// The codes are compared for exact equality. For example, "46002" gives 46000,
                	// and any code not listed leaves operator at 0.
                	if (simOperator.equals("46000") || simOperator.equals("46002")) {
                		operator = MobileOperatorsCMCC;
                	}
                	else if (simOperator.equals("46001")) {
                		operator = MobileOperatorsCUCC;
                	}
                	else if (simOperator.equals("46003")) {
                		operator = MobileOperatorsCTCC;
                	}
                }

        } catch (Exception e) {
                e.printStackTrace();
        }
        return operator;
    }
	public static int GetMobileNetTyppe2(Context context){
		
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// getSimOperator returns the bare MCC+MNC, so exact equals is used here, unlike the prefix
		// test on the IMSI below.
		String operator = telManager.getSimOperator();
		if(null != operator){
			if (operator.equals("46000") || operator.equals("46002")) {
				return MobileOperatorsCMCC;
			}
			else if (operator.equals("46001")) {
				return MobileOperatorsCUCC;
			}
			else if (operator.equals("46003")) {
				return MobileOperatorsCTCC;
			}
		}
		return MobileOperatorsError;
	}
	
	public static int GetMobileNetTyppe(Context context){
		
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The IMSI begins with the MCC+MNC followed by the subscriber digits, so only the first
		// five characters are tested with startsWith.
		String imsi = telManager.getSubscriberId();
		if(null != imsi){
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				return MobileOperatorsCMCC;
			}
			else if (imsi.startsWith("46001")) {
				return MobileOperatorsCUCC;
			}
			else if (imsi.startsWith("46003")) {
				return MobileOperatorsCTCC;
			}
		}
		
		return MobileOperatorsError;
	}
	
	
	/**
	 * The IMSI result is tried first. The SIM-operator result is used only when the IMSI gives
	 * MobileOperatorsError. For example, an IMSI starting "46002" gives 46000, so spec 46000
	 * returns true and spec 46002 returns false.
	 */
	public static boolean CheckMobileNetIsSpec(Context context,int spec){
		
		boolean bFinded = false;
		
		int result = GetMobileNetTyppe(context);
		if(result != MobileOperatorsError){
			
			if(result == spec){
				bFinded = true;
			}
		}else{
			result = GetMobileNetTyppe2(context);
			if(result != MobileOperatorsError){
				
				if(result == spec){
					bFinded = true;
				}
			}
		}
		
		return bFinded;
	}
}
