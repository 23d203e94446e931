/*
 * Checks DinkeyPro's native calls and its DRIS, the byte block that DrisToByteArray and
 * ByteArrayToDris convert the object's fields to and from. The tests cover loading the library,
 * the refused protection check, round trips of fields, strings read from fixed offsets and the two
 * crypt routines. Most tests copy the DRIS out, inspect or alter bytes at fixed offsets, and copy
 * them back. The last test loads the class again in a class loader of its own with the data model
 * set to 32 bits, to check the smaller layout.
 */
package uk.dorratra.dinkeydongle;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DinkeyProTest
{
	/**
	 * Path of the built library, used both to load by full path and as the source of the copy for
	 * the second class loader.
	 */
	private static final Path NATIVE_LIB = Paths.get("target", "native", "libDPJava64.so").toAbsolutePath();

	@TempDir
	Path tmp;

	/**
	 * The array is sized from dris_size, so its length follows the layout chosen for this JVM.
	 */
	private static byte[] dris(DinkeyPro pro)
	{
		byte[] c = new byte[DinkeyPro.dris_size];
		pro.DrisToByteArray(c);
		return c;
	}

	/**
	 * Little-endian read: bytes 04 03 02 01 starting at i give 0x01020304, as the layout tests
	 * expect.
	 */
	private static int int32(byte[] c, int i)
	{
		return (c[i] & 0xFF) | (c[i+1] & 0xFF) << 8 | (c[i+2] & 0xFF) << 16 | (c[i+3] & 0xFF) << 24;
	}

	@Test
	void loadsByDefaultNameOrFullPathAndStartsRandom()
	{
		DinkeyPro a = new DinkeyPro();
		DinkeyPro b = new DinkeyPro(NATIVE_LIB.toString());
		// At least one of the two seeds and var_a must differ between the instances, so a chance
		// match of all three would fail the test.
		assertFalse(a.seed1 == b.seed1 && a.seed2 == b.seed2 && a.var_a == b.var_a);
		// A name that cannot be found as a library fails at construction, not at the first call.
		assertThrows(UnsatisfiedLinkError.class, () -> new DinkeyPro("NoSuchDongleLibrary"));
	}

	@Test
	void protectionCheckIsRefusedAndOtherFieldsComeBackAsSent()
	{
		DinkeyPro pro = new DinkeyPro();
		pro.function = DinkeyPro.PROTECTION_CHECK;
		pro.flags = DinkeyPro.USE_ALT_LICENCE_NAME;
		pro.var_a = 1234;
		// The largest unsigned 32-bit value, to check that it survives the call unchanged as a
		// long.
		pro.execs_decrement = 4294967295L;
		pro.setAltLicenceName("licence");
		pro.ret_code = 0;
		// A non-zero starting value shows that the call clears ext_err to 0.
		pro.ext_err = 99;
		byte[] before = dris(pro);

		assertEquals(3, pro.checkProtection());
		assertEquals(3, pro.ret_code);
		assertEquals(0, pro.ext_err);
		assertEquals(DinkeyPro.PROTECTION_CHECK, pro.function);
		assertEquals(DinkeyPro.USE_ALT_LICENCE_NAME, pro.flags);
		assertEquals(1234, pro.var_a);
		assertEquals(4294967295L, pro.execs_decrement);
		byte[] after = dris(pro);
		// Bytes 48 up to 340, from the alternative licence name up to ret_code, come back exactly
		// as sent.
		assertArrayEquals(Arrays.copyOfRange(before, 48, 340), Arrays.copyOfRange(after, 48, 340));

		// The form taking a byte array, and DDProtCheck even with null, are refused the same way.
		assertEquals(3, pro.checkProtection(new byte[16]));
		assertEquals(3, pro.DDProtCheck(null));
	}

	@Test
	void queryNetUsersKeepsThatQuerysResults()
	{
		DinkeyPro pro = new DinkeyPro();
		// Negative starting values show that the query overwrote both results with 0.
		pro.numNetUsers = -5;
		pro.queryNetUsersExtErr = -5;
		assertEquals(3, pro.queryNetUsers(10));
		assertEquals(0, pro.numNetUsers);
		assertEquals(0, pro.queryNetUsersExtErr);
		pro.numNetUsers = -5;
		assertEquals(3, pro.queryNetUsers("licence", 10));
		assertEquals(0, pro.numNetUsers);
	}

	@Test
	void altLicenceNameIsZeroTerminatedAndCut()
	{
		DinkeyPro pro = new DinkeyPro();
		char[] longName = new char[300];
		Arrays.fill(longName, 'x');
		// 300 characters exceed the 256-byte field at offset 48: 255 are kept and byte 255 holds
		// the terminating zero.
		pro.setAltLicenceName(new String(longName));
		byte[] c = dris(pro);
		assertEquals('x', c[48 + 254]);
		assertEquals(0, c[48 + 255]);

		// The StringBuffer form writes the same zero-terminated bytes.
		pro.SetAltLicenceName(new StringBuffer("abc"));
		c = dris(pro);
		assertArrayEquals(new byte[] {'a', 'b', 'c', 0}, Arrays.copyOfRange(c, 48, 52));
	}

	@Test
	void prodCodeAndFdDriveAreReadFromTheDris()
	{
		DinkeyPro pro = new DinkeyPro();
		byte[] c = dris(pro);
		// The product code field spans bytes 360 to 371 and is zeroed so that the 8 copied
		// characters end in a zero.
		Arrays.fill(c, 360, 372, (byte)0);
		System.arraycopy("ABCDEFGH".getBytes(), 0, c, 360, 8);
		// The drive field spans bytes 420 to 547.
		Arrays.fill(c, 420, 548, (byte)0);
		System.arraycopy("/media/fd".getBytes(), 0, c, 420, 9);
		// The type is a little-endian int at 348, and TYPE_PRO there makes getFdDrive return an
		// empty string.
		c[348] = DinkeyPro.TYPE_PRO; c[349] = 0; c[350] = 0; c[351] = 0;
		pro.ByteArrayToDris(c);

		assertEquals("ABCDEFGH", pro.getProdCode());
		assertEquals("ABCDEFGH", pro.GetProdCode().toString());
		// getFdDrive returns the drive only for an FD dongle, while GetFDDrive returns it whatever
		// the type.
		assertEquals("", pro.getFdDrive());
		assertEquals("/media/fd", pro.GetFDDrive().toString());
		// Setting the field alone is enough, with no copy back into the DRIS.
		pro.type = DinkeyPro.TYPE_FD;
		assertEquals("/media/fd", pro.getFdDrive());
	}

	@Test
	void cryptDrisTwiceRestoresAndKeepsTheHeaderAndSeeds()
	{
		DinkeyPro pro = new DinkeyPro();
		byte[] plain = dris(pro);
		// Applying the same three keys twice restores the block: bytes 16 to 39 change after the
		// first pass, while the 16-byte header stays the same.
		pro.cryptDris(17, 5, 9);
		byte[] once = dris(pro);
		assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 16, 40), Arrays.copyOfRange(once, 16, 40)));
		assertArrayEquals(Arrays.copyOfRange(plain, 0, 16), Arrays.copyOfRange(once, 0, 16));
		pro.cryptDris(17, 5, 9);
		byte[] twice = dris(pro);
		assertArrayEquals(Arrays.copyOfRange(plain, 0, 40), Arrays.copyOfRange(twice, 0, 40));
		// After the two passes, bytes from 48 onward also match the original.
		assertArrayEquals(Arrays.copyOfRange(plain, 48, plain.length), Arrays.copyOfRange(twice, 48, twice.length));
	}

	@Test
	void cryptApiDataPackedEqualsThreeArgumentFormAndRestores()
	{
		DinkeyPro pro = new DinkeyPro();
		byte[] data = "some user data to protect".getBytes();
		byte[] packed = data.clone();
		byte[] separate = data.clone();
		// The packed key holds one value per byte, lowest first, so 0x00030201 stands for 1, 2 and
		// 3.
		pro.cryptApiData(packed, 0x00030201);
		pro.cryptApiData(separate, 1, 2, 3);
		assertArrayEquals(separate, packed);
		assertFalse(Arrays.equals(data, packed));
		pro.cryptApiData(packed, 1, 2, 3);
		assertArrayEquals(data, packed);
	}

	@Test
	void drisLayoutOn64BitJvm()
	{
		DinkeyPro pro = new DinkeyPro();
		pro.ret_code = 0x01020304;
		pro.dongle_number = 7;
		byte[] c = dris(pro);
		// On a 64-bit JVM the block is 564 bytes long, starts with DRIS, repeats its own size at
		// offset 4, and holds ret_code at 340 and dongle_number at 372.
		assertEquals(564, c.length);
		assertEquals("DRIS", new String(c, 0, 4));
		assertEquals(564, int32(c, 4));
		assertEquals(0x01020304, int32(c, 340));
		assertEquals(7, int32(c, 372));

		// Four 0xFF bytes read back as 4294967295, so dongle_number is read as unsigned; ret_code
		// is unchanged because the block still held it.
		Arrays.fill(c, 372, 376, (byte)-1);
		pro.ByteArrayToDris(c);
		assertEquals(4294967295L, pro.dongle_number);
		assertEquals(0x01020304, pro.ret_code);

		pro.reset();
		assertNotEquals(0x01020304, pro.ret_code);
	}

	@Test
	void drisLayoutOn32BitJvm() throws Exception
	{
		// A second copy of the library, so that a class loader of its own may load it too.
		Path lib = Files.copy(NATIVE_LIB, tmp.resolve("libDPJava64copy.so"));
		String model = System.getProperty("sun.arch.data.model");
		// Set before the class is loaded below, because dris_size and the layout are fixed when
		// the class initialises.
		System.setProperty("sun.arch.data.model", "32");
		try(URLClassLoader loader = new URLClassLoader(
				new java.net.URL[] {DinkeyPro.class.getProtectionDomain().getCodeSource().getLocation()}, null))
		{
			Class<?> cls = Class.forName(DinkeyPro.class.getName(), true, loader);
			// The 32-bit block is 4 bytes shorter, 560, and ret_code sits at 336 instead of 340.
			assertEquals(560, cls.getField("dris_size").getInt(null));
			Object pro = cls.getConstructor(String.class).newInstance(lib.toString());
			Field retCode = cls.getField("ret_code");
			retCode.setInt(pro, 0x01020304);
			byte[] c = new byte[560];
			cls.getMethod("DrisToByteArray", byte[].class).invoke(pro, c);
			assertEquals(560, int32(c, 4));
			assertEquals(0x01020304, int32(c, 336));

			assertEquals(3, cls.getMethod("checkProtection").invoke(pro));
			assertEquals(3, retCode.getInt(pro));
		}
		finally
		{
			// Restores the property so that later tests see the real data model.
			System.setProperty("sun.arch.data.model", model);
		}
	}
}
