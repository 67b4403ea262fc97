/*
 * Supplies thumbnail bitmaps, using the copy in the local photo directory when there is one and
 * otherwise downloading it from the server into that directory. createBitmap decodes local files
 * and shares two static GlobalUtils maps: imageCaches holds a weak reference to each bitmap by
 * media name, and imageCacheMap lists the hashcodes of its users. Each createBitmap call is meant
 * to be matched by a clearBitmap with the same name and hashcode, and the bitmap is recycled once
 * its last hashcode is gone. calculateOriginal picks sample sizes against free memory.
 */
package com.mitano.maoerduo.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 功能： 
 * 	1)图片加载;
 * 		2)源尺寸的图片直接只到加载到控件上面去，防止OOM;
 * 		3)加载源尺寸图片的缓存;
 * 		4)清除源尺寸图片;
 * 
 * */
public class BitmapService {
	/**
	 * 禁止该类被初始化(工具类);
	 * */
	private BitmapService(){
		//do nothing
	}
	/**
	 * 获取该图标及其图标缓存路径;
	 * */
	public static BitmapDrawable getBtimapDrawable(String mediaName,
			Integer hashcode) throws IOException {
		/**
		 * 更新缩略图猫币堕工作目录;
		 */
		File Dir = new File(MaoerduoConstants.NativePhotoDir);
		// The directory is created on demand so the download below can write into it.
		if (!Dir.exists()) {
			Dir.mkdirs();
		}
		/**
		 * 加载该缩略图在本地上的缓存:
		 * 		1)当前目录下的某个工作目录为NativePhotoDir;
		 * 		2)加载检索在据该目录下的该图片缓存是否存在;
		 * 			1).如果存在则直接根据图片缓存加载图标,然后更新缓存;
		 * 			2).如果不存在则从服务器获取该图片缓存;
		 * */
		File file = new File(Dir, mediaName);
		if (file.exists()) {
			// A local file goes through createBitmap, so this caller's hashcode is registered and
			// a later clearBitmap releases it.
			Bitmap bitmap=createBitmap(mediaName, hashcode);
			BitmapDrawable bd=new BitmapDrawable(bitmap);
			return bd;
		} else
			try {
				URL url = new URL(MaoerduoConstants.UrlThumbPath + mediaName);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Waits up to 5000 ms to connect; any response code other than 200 skips the
				// download, and the method returns null.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1)
						fos.write(buffer, 0, len);
					fos.close();
					// The freshly written file is decoded at full size with no inSampleSize and
					// bypasses the GlobalUtils caches, so no hashcode is registered for it.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inInputShareable = true;
					opt.inPurgeable = true;

					// 网络流已读完,从刚写入的本地文件解码
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					is.close();
					return bd;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A download cut short leaves no partial file to be taken for the picture later.
				file.delete();
			}
		return null;
	}
	/**
	 * 权衡图片大小,对图片的大小进行缩放进而不至于发生OOM;
	 * 		由于本地图片的大小会生成固定,而图片数量会不确定,故考虑使用<b>弱引用</b>;
	 * 			1)WeakReference:GC的时候会被加入到引用队列中
	 * 			2)图片的清除问题: 
	 * 			A:在当前界面监测到该图像已经不需要,则需要清理出软引用;
	 * 			B:当前界面删除该图像之前需要先将该图像的引用清除;
	 * */
	@SuppressLint("NewApi")
	public static Bitmap createBitmap(String mediaName, Integer hashcode){
		if(mediaName==""||mediaName==null)return null;
		String pathName = MaoerduoConstants.NativePhotoDir + mediaName;
		Bitmap bit=null;
		/**
		 * 从容器中捞取该活动缩影图,容器中汇总没有图片直接使用如下代码加载图片源文件;
		 * */
		if(GlobalUtils.imageCaches.containsKey(mediaName)){
            bit = GlobalUtils.imageCaches.get(mediaName).get();
			// A cleared or recycled entry is dropped from both maps, and the file is decoded
			// afresh below.
			if(bit==null||bit.isRecycled()){
				GlobalUtils.imageCaches.remove(mediaName);
				GlobalUtils.imageCacheMap.remove(mediaName);
			}else{
				if(GlobalUtils.imageCacheMap.get(mediaName)!=null){
					// A hashcode is stored once per name, so a single clearBitmap call with it
					// releases this caller.
					if(!GlobalUtils.imageCacheMap.get(mediaName).contains(hashcode)){
						GlobalUtils.imageCacheMap.get(mediaName).add(hashcode);
					}
				}else{
					ArrayList<Integer> hashcodes=new ArrayList<Integer>();
					hashcodes.add(hashcode);
					GlobalUtils.imageCacheMap.put(mediaName, hashcodes);
				}
				return bit;
			}
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		opt.inJustDecodeBounds = true;
		try{
			// With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth
			// and outHeight.
			bit = BitmapFactory.decodeFile(pathName,opt);
			// The image's own size is passed as the requested size, so the sample size starts at 1
			// and grows only when the memory check demands it.
			opt.inSampleSize = calculateOriginal(opt, opt.outWidth, opt.outHeight,4);   
			opt.inJustDecodeBounds = false;
			bit = BitmapFactory.decodeFile(pathName,opt);
			// Only a decode that reports positive dimensions is cached and registered; otherwise
			// null is returned.
			if(opt.outWidth>0&&opt.outHeight>0){
				GlobalUtils.imageCaches.put(mediaName, new WeakReference<Bitmap>(bit));
				if(GlobalUtils.imageCacheMap.get(mediaName)!=null){
					if(!GlobalUtils.imageCacheMap.get(mediaName).contains(hashcode)){
						GlobalUtils.imageCacheMap.get(mediaName).add(hashcode);
					}
				}else{
					ArrayList<Integer> hashcodes=new ArrayList<Integer>();
					hashcodes.add(hashcode);
					GlobalUtils.imageCacheMap.put(mediaName, hashcodes);
				}				
				return bit;
			}else{
				return null;
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			// Recycles whatever the failed pass left, then asks for a collection before returning
			// null.
			if(bit!=null&&(!bit.isRecycled())){
				bit.recycle();
			}
			System.gc();
		}
		return null;
	}
	/**
	 * 清理本地图片;
	 * */
	public static void clearBitmap(String mediaName,Integer hashcode) {
		Bitmap bit=null;
		//检索图片所对应的缓存
		if(GlobalUtils.imageCaches.containsKey(mediaName)){
            bit = GlobalUtils.imageCaches.get(mediaName).get();
			if(bit==null||bit.isRecycled()){
				GlobalUtils.imageCaches.remove(mediaName);
				GlobalUtils.imageCacheMap.remove(mediaName);
				return;
			}else{
				if(GlobalUtils.imageCacheMap.containsKey(mediaName)){
					ArrayList<Integer> hashCodes=GlobalUtils.imageCacheMap.get(mediaName);
					if(hashCodes.contains(hashcode)){
						// hashcode is an Integer, so this calls remove(Object) and deletes the
						// value rather than an index.
						hashCodes.remove(hashcode);
						// When no user remains, the bitmap is recycled and dropped from both maps;
						// a hashcode not in the list changes nothing.
						if(hashCodes.size()==0){
							bit.recycle();
							GlobalUtils.imageCacheMap.remove(mediaName);
							GlobalUtils.imageCaches.remove(mediaName);
						}
					}
				}else{
					// A live cached bitmap with no user list is recycled at once.
					bit.recycle();
					GlobalUtils.imageCaches.remove(mediaName);
				}
			}
		}
	}
	
	//=============个人图像缩放的操作算法的实现======================
	/**
	 * 1)先将图片的大小缩放到和最终图片相同的大小;
	 * 2)如果图片像素数超过最终图片的maxMultiple倍,或内存不足,则继续增大采样率;
	 * */
	private static int calculateOriginal(
			BitmapFactory.Options options, int reqWidth, int reqHeight,int maxMultiple) {   
			          // Raw height and width of image   
			          final int height = options.outHeight;   
			          final int width = options.outWidth;   
			          int inSampleSize =0;   
			           
			         	// Divides the shorter side by its requested length. Called from
			         	// createBitmap, that ratio is h/h or w/w, so the result is 1.
			         	if(width>height){
				      		inSampleSize = Math.round((float)height / (float)reqHeight);   
			         	}else{
				      		inSampleSize = Math.round((float)width / (float)reqWidth);  
			         	}
				      	
			          float totalPixels = width * height; 
			          float totalReqPixelsCap =reqWidth * reqHeight * maxMultiple;   
	         	  //权衡和防止OOM
			          while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap){   
			          	inSampleSize++;   
			          }   
			           
			          // Then grows it until the scaled size fits in free memory. For example, a
			          // 1000x800 request with maxMultiple 4 needs 4000*3200*2 = 25,600,000 bytes
			          // at 1; with 10,000,000 free it stops at 2, where 2000*1600*2 = 6,400,000
			          // fits.
			          while(!CheckBitmapFitsInMemory((reqWidth * maxMultiple) / inSampleSize,  
			              				(reqHeight * maxMultiple) / inSampleSize, options.inPreferredConfig)){   
			          	inSampleSize++;   
			          }
	          Log.i("infomsg", "inSampleSize:"+inSampleSize+",freememory:"+FreeMemory()+","+reqWidth+"*"+maxMultiple+"/"+inSampleSize+","+reqHeight);
			          return inSampleSize;   
	     }   
	       
	  public static long GetBitmapSize(long bmpwidth, long bmpheight, Bitmap.Config config) {   
		          return bmpwidth * bmpheight * getBytesxPixel(config);   
		     }   
	  	/**
	  	 * 图片大小的估算;
	  	 * */
	  	@SuppressLint("NewApi")
		public static int sizeOfBitmap(Bitmap bitmap,Bitmap.Config config) {
		    // Shifting right by 10 gives kibibytes rounded down; for example, 100x100 at ARGB_8888
		    // is 40,000 bytes, reported as 39.
		    return (bitmap.getWidth()*bitmap.getHeight()*getBytesxPixel(config))>>10;
		}
	  //获取某种bitmapFactory方式可获取到的最小Pixel所占用的内存数目;
	  public static int getBytesxPixel(Bitmap.Config config){
		  // Any config not listed below keeps the default of 1 byte per pixel.
		  int bytesxPixel=1;
		  switch(config){
		  case ALPHA_8:
			  bytesxPixel=1;
			  break;
		  case ARGB_4444:
		  case RGB_565:
			  bytesxPixel=2;
			  break;
		  case ARGB_8888:
			  bytesxPixel=4;
			  break;
		  }
		  return bytesxPixel;
	  }
	  //获取还未被分配的内存的大小;
	  public static long FreeMemory(){
		  long maxMemory =Runtime.getRuntime().maxMemory(); 
		  // Free memory here is the Java heap limit minus the bytes allocated on the native heap.
		  return maxMemory-Debug.getNativeHeapAllocatedSize();
	  }
	  
	   public static boolean CheckBitmapFitsInMemory(long BmpWidth, long BmpHeight, Bitmap.Config config) {  
		          Log.i("infomsg","CheckBitmapFitsInMemory:"+BmpWidth+","+BmpHeight+":"+BmpWidth*BmpHeight*2+"<"+FreeMemory());
		          // Counts 2 bytes per pixel, as for RGB_565, whatever config is passed. A size of
		          // zero always fits, so the sampling loop ends even when no memory is reported free.
		          return BmpWidth*BmpHeight==0||BmpWidth*BmpHeight*2 < FreeMemory();  
		     } 
}
