/*
 * Runs the GPU_Mem plugin on a hyperstack and compares its result string with figures recomputed
 * from the best OpenCL context's first device.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Assume;
import org.junit.Test;

import com.nativelibs4java.opencl.CLPlatform;
import com.nativelibs4java.opencl.JavaCL;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

public class GPU_MemTest
{
	@Test
	public void runLogsMemoryOfXYSlicesOnly() {
		// BridJ 0.7.0 has no native library for Linux aarch64
		Assume.assumeFalse("aarch64".equals(System.getProperty("os.arch")));
		// The stack has 2 channels, 5 slices and 3 frames, and only the 5 slices enter the
		// expected figure.
		ImagePlus imp = IJ.createImage("stack", "8-bit black", 512, 512, 2, 5, 3);
		WindowManager.setTempCurrentImage(imp);
		IJ.runPlugIn("GPU_Mem", "");
		long memSize = JavaCL.createBestContext(CLPlatform.DeviceFeature.GPU,
				CLPlatform.DeviceFeature.Accelerator,
				CLPlatform.DeviceFeature.MaxComputeUnits).getDevices()[0].getGlobalMemSize();
		// The expected string is whole MB, then 15,728,640 (512*512*5*12) as a two-decimal
		// percentage of global memory.
		assertEquals(String.format("%,d", memSize / 1000000) + " MB " +
				String.format("%.2f", 512.0 * 512 * 5 * 12 / memSize * 100) + "%", GPU_Mem.getResult());
	}
}
