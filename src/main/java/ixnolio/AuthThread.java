/*
 * Runs one authentication request on its own thread as soon as it is constructed and turns the
 * outcome into a status message on the canvas. Only a result code of 0 also saves the sound
 * setting.
 */
package ixnolio;

import java.io.IOException;

import sdk.core.AuthResult;
import sdk.core.net.AuthClient;

public class AuthThread extends Thread {
	MaskCanvas canvas;
	
	public AuthThread(MaskCanvas cvs) {
		canvas = cvs;
		// Starting the thread in the constructor means the request begins before the caller
		// receives the object, so canvas must be assigned first.
		start();
	}
	
	public void run()
	{
		AuthClient client = (AuthClient) AuthClient.getInstance();
		client.setUrl("auth.example/spi/auth/auth1.jsp");
		client.setRequestType(2);
		// 认证返回
		AuthResult authInfo = null;
		try {
			authInfo = client.authenticate(canvas.appManager);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A null result covers both an IOException and a null return, and it gets the same
		// network-failure message as any unrecognised code.
		if (authInfo == null)
			canvas.setStateCode("网络故障，请稍后再试！");
		else if (authInfo.getCode() == 0)
		{
			canvas.saveSoundOn();
			canvas.setStateCode("验证成功！");
		}else if (authInfo.getCode() == -1)
			canvas.setStateCode("认证码错误！");
		else if (authInfo.getCode() == -2)
			canvas.setStateCode("计费验证失败，请给您的钱包充值后再次验证！");
		else
			canvas.setStateCode("网络故障，请稍后再试！");
	}
}
