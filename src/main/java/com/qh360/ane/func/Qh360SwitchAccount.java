package com.qh360.ane.func;

import com.adobe.fre.FREContext;

/**切换账号函数
 * 
 */
public class Qh360SwitchAccount extends Qh360Login {

	// Function code 7 selects the account switch.
	private static final int FUNCTION_CODE_SWITCH_ACCOUNT = 7;

	/**
	 * All behaviour is Qh360Login's, run with function code 7.
	 */
	public Qh360SwitchAccount( FREContext context ){
		super( context , FUNCTION_CODE_SWITCH_ACCOUNT );
	}
}
