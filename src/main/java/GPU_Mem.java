/*
 * ImageJ filter that opens the best-ranked OpenCL context and compares three float buffers the
 * size of the image stack with the first device's global memory. setup stores the image that run
 * then measures, and getResult exposes the last figures.
 */
import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.JavaCL;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class GPU_Mem implements PlugInFilter 
{
	ImagePlus imp_;
	static String result_ = "";
	
	public int setup(String arg, ImagePlus imp)
	{
		imp_ = imp;
		return DOES_8G | DOES_16 | DOES_32;
	}
	
	public void run(ImageProcessor ip_Out) {
		
		// Get DSLT parameters
		int[] dims = imp_.getDimensions();
		int dimX = dims[0];
		int dimY = dims[1];
		int dimPol = dims[2];
		int dimSlices = dims[3];
		int dimTime = dims[4];
		int bitDepth = imp_.getBitDepth();
		
		CLContext context = JavaCL.createBestContext(CLPlatform.DeviceFeature.GPU,
				CLPlatform.DeviceFeature.Accelerator,
				CLPlatform.DeviceFeature.MaxComputeUnits);
		CLQueue queue = context.createDefaultQueue();
		context.getByteOrder();
		
		long bufferSize = (long)dimX*dimY*dimSlices;
		
		IJ.log("Device: " + context.getDevices()[0].getName());
		
		// Read before the queue and context are released below.
		long memSize = context.getDevices()[0].getGlobalMemSize();
		queue.release();
		context.release();
		
		// Three float buffers of the stack size
		long sampleSize = bufferSize * 3L * 4L;
		
		double percentUsed = (double)sampleSize/memSize * 100;
		
		IJ.log("GPU mem size: " + String.format("%,d", memSize / 1000000) + " MB");
		IJ.log("Sample size: " + String.format("%,d", sampleSize / 1000000) + " MB  (" + 
				String.format("%.2f", percentUsed) + "% on the DSLT)"); 
		
		// Static, so getResult returns the latest run's text, or an empty string before any run.
		result_ = String.format("%,d", memSize / 1000000) + " MB " + 
				String.format("%.2f", percentUsed) + "%";
		
	}
	
	public static String getResult() {
		return result_;
	}
}
