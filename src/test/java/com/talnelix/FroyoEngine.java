package com.talnelix;

import java.io.File;

/**
 * Test helper: loads the stand-in native engine (stubs/native, built by the pom) and reads back
 * what it was told
 */
public class FroyoEngine
{
	static
	{
		// The path is relative to the working directory, so tests must run from the project root.
		System.load(new File("target/native/libfroyoengine.so").getAbsolutePath());
	}

	/** {open, width, height, frames, mirror, rotation, luma sum of the last frame} */
	public static native long[] state();
}
