/*
 * Converts between Drawable, Bitmap and PNG bytes and builds derived drawables: scaled copies, a
 * repeating tile, three images joined side by side, and a pressed-state selector. drawableTobitmap
 * is the shared entry point: the scaling, joining and stretching methods all turn their Drawable
 * inputs into bitmaps through it before working on them.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.ByteArrayOutputStream;

public class CanvasMethod {

	/**
	 * 缩放非9patch类型的Drawable，不过图片高原因可能不规则
	 * @param iconDrawable
	 * @return
	 */
	public static Drawable scaleDrawable(Drawable iconDrawable){
		// The icon is forced to 72 by 72 pixels whatever its aspect ratio; a 144 by 96 source
		// scales by 0.5 and 0.75.
		Bitmap bpIcon = drawableTobitmap(iconDrawable);
	    /* 创建操作图片用的matrix对象 */
        Matrix matrix = new Matrix();
        /* 图片缩放比例 */
        int width=72;
        int height=72;
        /* 计算宽高缩放率 */
        float scaleWidth = ((float) width) / bpIcon.getWidth();
        float scaleHeight = ((float) height) / bpIcon.getHeight();

        /* 缩放图片动作 */
        matrix.postScale(scaleWidth, scaleHeight);
        // Filter true smooths the resample instead of picking nearest pixels.
        Bitmap resizedBitmap = Bitmap.createBitmap(bpIcon, 0, 0, bpIcon.getWidth(),
        		bpIcon.getHeight(), matrix, true);
        //获得新到drawable
        BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
        
        return bmd;
	}

	/**
	 * 缩放非9patch类型的Drawable，不过图片高原因可能不规则
	 * @param iconDrawable
	 * @param size
	 * @return
	 */
	public static Drawable scaleDrawableSize(Drawable iconDrawable,int size){
		// Same square resize as the 72-pixel version but to size by size; size 48 on a 96 by 96
		// source scales both axes by 0.5.
		Bitmap bpIcon = drawableTobitmap(iconDrawable);
	    /* 创建操作图片用的matrix对象 */
        Matrix matrix = new Matrix();
        /* 图片缩放比例 */
        int width=size;
        int height=size;
        /* 计算宽高缩放率 */
        float scaleWidth = ((float) width) / bpIcon.getWidth();
        float scaleHeight = ((float) height) / bpIcon.getHeight();

        /* 缩放图片动作 */
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bpIcon, 0, 0, bpIcon.getWidth(),
        		bpIcon.getHeight(), matrix, true);
        //获得新到drawable
        BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
        
        return bmd;
	}
	
	/**
	 * 缩放非9patch类型的Drawable，不过图片高原因可能不规则
	 * @param iconDrawable
	 * @param width
	 * @return
	 */
	public static Drawable scaleDrawable(Drawable iconDrawable,int width){
		Bitmap bpIcon = drawableTobitmap(iconDrawable);
	    /* 创建操作图片用的matrix对象 */
        Matrix matrix = new Matrix();
        /* 图片缩放比例 */
        int orginalWidth = bpIcon.getWidth();
        int originalHeight = bpIcon.getHeight();
        int newWidth = width;
        // Height is always 40 pixels more than width, so width 100 on a 50 by 70 source gives 100
        // by 140, a scale of 2 on both axes.
        int newHeight = width + 40;
        /* 计算宽高缩放率 */
        float scaleWidth = ((float) newWidth) / orginalWidth;
        float scaleHeight = ((float) newHeight) / originalHeight;

        /* 缩放图片动作 */
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bpIcon, 0, 0, orginalWidth,
        		originalHeight, matrix, true);
        //获得新到drawable
        BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
        
        return bmd;
	}
	
	 /** 
     * @param res Resources 对象 
     * @param id 图片文件的id 
     */  
    public static Drawable tileImage(Resources res, int id) {  
          
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);  
        BitmapDrawable bd = new BitmapDrawable(bitmap);  
          
        // Repeating on both axes makes the image fill larger bounds by tiling instead of
        // stretching.
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  
        bd.setDither(true);  
        return bd;  
    }  
    
	/**
	 * 拼接3个部分的图片，在水平方向
	 * @param sD 第一个部分的drawable
	 * @param middle 第一个部分和第二个部分之间的bitmap，网上常用9path连接
	 * @param eD  第二部分的drawbale
	 * @return
	 */
	public static Drawable add3Bitmap(Drawable sD, Bitmap middle, Drawable eD) {
		Bitmap start = drawableTobitmap(sD);
		Bitmap end = drawableTobitmap(eD);

		// Width is the sum of the three parts and height the tallest; 10x20, 30x16 and 10x24 give
		// 50x24, with shorter parts top-aligned over transparent pixels.
		int width = start.getWidth() + middle.getWidth() + end.getWidth();
		int one = Math.max(start.getHeight(), middle.getHeight());
		int height = Math.max(one, end.getHeight());

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(start, 0, 0, null);
		canvas.drawBitmap(middle, start.getWidth(), 0, null);
		canvas.drawBitmap(end, start.getWidth() + middle.getWidth(), 0, null);

		BitmapDrawable bmd = new BitmapDrawable(result);

		return bmd;
	}
	
	/**
	 * 拼接3个部分的图片，在水平方向
	 * @param sD 第一个部分的drawable
	 * @param middle 第一个部分和第二个部分之间的bitmap，网上常用9path连接
	 * @param eD  第二部分的drawbale
	 * @return
	 */
	public static Drawable add3Bitmap9path(Drawable sD, Bitmap middle, Drawable eD) {
        // Same layout as add3Bitmap; middle is drawn as a plain bitmap, so no nine-patch
        // stretching happens here.
        Bitmap start = drawableTobitmap(sD);
        Bitmap end = drawableTobitmap(eD);

        int width = start.getWidth() + middle.getWidth() + end.getWidth();
        int one = Math.max(start.getHeight(), middle.getHeight());
        int height = Math.max(one, end.getHeight());

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(start, 0, 0, null);
        canvas.drawBitmap(middle, start.getWidth(), 0, null);
        canvas.drawBitmap(end, start.getWidth() + middle.getWidth(), 0, null);

        BitmapDrawable bmd = new BitmapDrawable(result);

        return bmd;
    }
	
	public static Bitmap stretchImage(Drawable drawable,int width,int height){
		// Scales to exactly width by height with filtering, ignoring the aspect ratio.
		Bitmap mBitmap = Bitmap.createScaledBitmap(drawableTobitmap(drawable),
				width, height, true);
		return mBitmap;
		
	}
	
	/**
	 * Returns null for null input. A drawable that isn't a BitmapDrawable (such as an adaptive app
	 * icon) is drawn into a new bitmap of its own size.
	 */
	public static Bitmap drawableTobitmap(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap, not a copy. Any other type throws
		// ClassCastException, and a null input throws NullPointerException at getBitmap; both are
		// caught so the code below runs.
		try {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bitmap = bd.getBitmap();
			return bitmap;
		} catch (Exception e) {
			e.toString();
		}
		if (drawable != null) {
			// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no size of
			// their own, and createBitmap rejects sizes below 1, so each side is at least 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
					Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			// setBounds changes the caller's drawable, so its bounds stay at the bitmap size
			// afterwards.
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawable.draw(new Canvas(bitmap));
			return bitmap;
		}
		return null;
	}

	/**
	 * 将Bitmap转换成Drawable
	 * @param bitmap
	 * @return
	 */
	public static Drawable bitmapTpdrawable(Bitmap bitmap){
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}
	/**
	 * 将Bitmap转换成字节,字节可以存入数据库中
	 * @param bm
	 * @return
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		/*参数：压缩的格式，压缩比，接受压缩后数据的位置baos*/
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	/**
	 * 将字节转换成Bitmap
	 * @param b
	 * @return
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array gives null without decoding; decodeByteArray also returns null for bytes
		// it cannot decode.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}
	/**
	 * 设定选择器到按钮上
	 * 
	 * @param imgRes
	 *            正常状态下图片
	 * @param bgRes
	 *            按下状态下图片
	 * @param context
	 * @return
	 */
	public static StateListDrawable setSelector(int imgRes, int bgRes,
			Context context) {
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set matches
		// everything, so the pressed entry must come first or it would never show.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(bgRes));
		drawable.addState(new int[] {}, context.getResources().getDrawable(
				imgRes));
		return drawable;
	}
}
