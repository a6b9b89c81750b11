/*
 * Sends WeChat share requests for an image, plain text or a web page through the WeChat open SDK.
 * The constructor creates the IWXAPI and registers it with appId. Each share method builds a
 * WXMediaMessage and, when a bitmap is given, attaches a thumbnail scaled to thumbSize and shrunk
 * by compressBitmap toward thumbQuality kilobytes. It then tags the request with a timestamped
 * transaction and sends it. friendOrZone 0 targets the timeline scene, and any other value targets
 * the session scene.
 */
package com.pelvevik.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.pelvevik.autorun.tools.Logger;

public class WxShareHelper {

	private static final String tag = "d";

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;


	
	public WxShareHelper(Context context) {

		api = WXAPIFactory.createWXAPI(context, appId, true);

		api.registerApp(appId);
	}

	/**
	 * Starts from lossless PNG. While the result is at least maxSize KB it retries as JPEG at
	 * quality 100, 90 and so on down to 20, stopping at the first result that is small enough.
	 * With maxSize 32 the loop continues while the size is 32768 bytes or more, since 32767/1024
	 * is 31. After the quality-20 attempt it returns whatever size it has.
	 */
	public static byte[] compressBitmap(Bitmap image, boolean recycle, int maxSize) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		int options = 100;

		Logger.print("TOOL", "压缩前bmpToByteArray: " + baos.toByteArray().length);
		while (baos.toByteArray().length / 1024 >= maxSize) {
			if (options == 10) {
				break;
			}
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;
			Logger.print("TOOL", "压缩bmpToByteArray1: " + baos.toByteArray().length);
		}
		Logger.print("TOOL", "压缩后bmpToByteArray: " + baos.toByteArray().length);
		// The source bitmap is recycled only on request, after its last compress call.
		if(recycle){
			image.recycle();
		}

		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	//唯一的标识一个请求一个用户发起
	private String buildTransaction(final String type) {
		// The transaction id is the type prefix followed by the current milliseconds, for example
		// img followed by the time; a null type gives the time alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}



	public void shareImage(Bitmap Image, int friendOrZone, String descriptStr, String titleStr) {
		
		WXImageObject imgObj = new WXImageObject(
				Image);
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		
		Bitmap thumbBmp = Bitmap.createScaledBitmap(Image, thumbSize, thumbSize, true);
		// The thumbnail is scaled before the source bitmap is recycled, so the caller's Image
		// cannot be used after this call.
		Image.recycle();
		msg.thumbData = compressBitmap(thumbBmp, true, thumbQuality); // 设置缩略图
		
		msg.description = descriptStr;
		msg.title = titleStr;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = friendOrZone == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public void shareText(String shareTxt, int friendOrZone) {
		

		WXTextObject textObj = new WXTextObject();
		textObj.text = shareTxt;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = shareTxt;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = friendOrZone == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

		api.sendReq(req);
	}

	public void shareWebpage(String webUrl, Bitmap image, int friendOrZone, String descriptStr, String titleStr) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		Bitmap thumbBmp = image == null ? null : Bitmap.createScaledBitmap(image, thumbSize, thumbSize, true);
		// Unlike shareWebpageWithRecycle, this method always recycles the caller's bitmap when one
		// is given.
		if (image != null) image.recycle();
		msg.thumbData = thumbBmp == null ? null : compressBitmap(thumbBmp, true, thumbQuality); // 设置缩略图
		
		msg.description = descriptStr;
		msg.title = titleStr;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = friendOrZone == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public void shareWebpageWithRecycle(String titleUrl, Bitmap image, int friendOrZone, String descriptStr, String titleStr, boolean isRecycle) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = titleUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		Bitmap thumbBmp = image == null ? null : Bitmap.createScaledBitmap(image, thumbSize, thumbSize, true);
		// Callers that still need the bitmap pass isRecycle false; the isRecycled check avoids
		// recycling the same bitmap twice.
		if (image != null && !image.isRecycled() && isRecycle) {
			image.recycle();
		}
		msg.thumbData = thumbBmp == null ? null : compressBitmap(thumbBmp, true, thumbQuality); // 设置缩略图
		
		msg.description = descriptStr;
		msg.title = titleStr;
		
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = friendOrZone == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

    public static final String appId = "YOUR_WX_APP_ID";

    /**最大需要32kb*/
    public static final int thumbQuality = 32;

    public static final int thumbSize = 150;

    public static Bitmap decodeResource(Context context, int resId) {
        Bitmap originImg = null;
        InputStream is = null;
        try {

            BitmapFactory.Options op = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the decoded size.
            op.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
            op.inPurgeable = true;
            op.inInputShareable = true;
            is = context.getResources().openRawResource(resId);
            originImg = BitmapFactory.decodeStream(is, null, op);
        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        // Returns null when the resource cannot be opened or decoded; the stream is closed
        // whenever it was opened.
        return originImg;
    }
}
