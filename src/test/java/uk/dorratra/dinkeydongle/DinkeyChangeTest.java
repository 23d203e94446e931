/*
 * Checks DinkeyChange against a file of attached dongles that each test rewrites through attach
 * before calling it. The tests cover listing and filtering dongles, refused update codes and
 * software key downloads, writing diagnostics, restoring an FD dongle to Lite and reading the
 * machine ID. Error codes are read from the DinkeyChangeException that each refused call throws.
 */
package uk.dorratra.dinkeydongle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DinkeyChangeTest
{
	// The build points the DCJava64 stand-in at this file of attached dongles.
	private static final Path DONGLES = Paths.get(System.getenv("STUB_DONGLES"));

	@TempDir
	Path tmp;

	/**
	 * Replaces the whole file with one dongle per line; with no arguments it leaves an empty file,
	 * meaning no dongles are attached.
	 */
	private static void attach(String... lines) throws IOException
	{
		Files.write(DONGLES, java.util.Arrays.asList(lines));
	}

	/**
	 * Fails the test unless the call throws DinkeyChangeException, and otherwise returns that
	 * exception's error code for comparison.
	 */
	private static int error(Executable call)
	{
		return assertThrows(DinkeyChangeException.class, call).getError();
	}

	@Test
	void listsAttachedDonglesFilteredByTypeModelAndProductCode() throws Exception
	{
		// Each line gives type, model, product code, dongle number and update number, as the
		// assertions on the first entry show: type 1 is Pro, type 2 is FD, model 2 is Plus and
		// model 7 is Net (unlimited users).
		attach("1 2 AB12 100001 3", "2 7 AB12 200002 1", "1 1 ZZ99 300003 0", "2 3 AB12 400004 2");

		DongleToChange[] all = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_ALL, null);
		assertEquals(4, all.length);
		assertEquals(4, DinkeyChange.getNumberFound());
		assertEquals("Pro", all[0].typeAsString);
		assertEquals("Plus", all[0].modelAsString);
		assertEquals("AB12", all[0].productCode);
		assertEquals(100001L, all[0].dongleNumber);
		assertEquals(3, all[0].updateNumber);
		assertEquals("FD", all[1].typeAsString);
		assertEquals("Net (unlimited users)", all[1].modelAsString);
		// Model 3 has no name, so its text is empty rather than an error.
		assertEquals("", all[3].modelAsString);

		// An empty product code filters nothing, like null; the FD mask keeps the second and
		// fourth lines, in file order.
		DongleToChange[] fd = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_FD, DinkeyChange.MODEL_MASK_ALL, "");
		assertEquals(2, fd.length);
		assertEquals(200002L, fd[0].dongleNumber);
		DongleToChange[] net = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_DEFAULT, null);
		assertEquals(3, net.length);
		// The Lite mask with the Pro type matches only the model 1 line, dongle 300003.
		DongleToChange[] lite = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_PRO, DinkeyChange.MODEL_MASK_LITE, null);
		assertEquals(300003L, lite[0].dongleNumber);
		assertEquals(1, DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_ALL, "ZZ99").length);
		assertEquals(0, DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_ALL, "NONE").length);
		// The count reflects only the most recent getDongles call, here the NONE query that
		// matched nothing.
		assertEquals(0, DinkeyChange.getNumberFound());
	}

	@Test
	void updateCodesAreRefused() throws Exception
	{
		attach();
		// With no dongle attached the call fails earlier, with error 1; once a dongle is attached
		// the code itself is refused with error 3.
		assertEquals(1, error(() -> DinkeyChange.applyUpdate("ABCD-EFGH")));
		attach("1 2 AB12 100001 3");
		assertEquals(3, error(() -> DinkeyChange.applyUpdate("ABCD-EFGH")));
	}

	@Test
	void updateCodeFromFile() throws Exception
	{
		attach("1 2 AB12 100001 3");
		File code = Files.writeString(tmp.resolve("update.txt"), "ABCD-EFGH").toFile();
		// Reading the code from a file ends in the same refusal as passing the string.
		assertEquals(3, error(() -> DinkeyChange.applyUpdate(code)));

		DinkeyChangeException e = assertThrows(DinkeyChangeException.class,
				() -> DinkeyChange.applyUpdate(tmp.resolve("missing.txt").toFile()));
		assertEquals(4, e.getError());
		assertEquals(2, e.getExtendedError()); // ENOENT
		// A file that cannot be read gives error 4, the operating system error number as the
		// extended error, and a message ending in the canonical path.
		assertTrue(e.getMessage().endsWith(tmp.resolve("missing.txt").toFile().getCanonicalPath()));
	}

	@Test
	void diagnosticsGetTheDlpfExtensionOnceAndTheCanonicalPath() throws Exception
	{
		attach("1 2 AB12 100001 3");
		// The path is made canonical, so sub/.. collapses, and .dlpf is appended; the written file
		// holds the attached dongle's number.
		String written = DinkeyChange.writeDiagnosticsToFile(tmp.resolve("sub/../diag").toString());
		assertEquals(tmp.resolve("diag.dlpf").toFile().getCanonicalPath(), written);
		assertTrue(Files.readString(Paths.get(written)).contains("100001"));

		File dlpf = tmp.resolve("again.dlpf").toFile();
		// A name already ending in .dlpf keeps a single extension.
		assertEquals(dlpf.getCanonicalPath(), DinkeyChange.writeDiagnosticsToFile(dlpf));
		assertTrue(dlpf.isFile());

		DinkeyChangeException e = assertThrows(DinkeyChangeException.class,
				() -> DinkeyChange.writeDiagnosticsToFile(tmp.resolve("no/such/dir/diag").toFile()));
		assertEquals(4, e.getError());
	}

	@Test
	void restoreTurnsTheFdDongleIntoLite() throws Exception
	{
		attach("1 2 AB12 100001 3", "2 7 AB12 200002 1");
		// Restoring changes only the FD dongle's model to Lite; its number and the count of
		// attached dongles stay the same.
		DinkeyChange.restoreDinkeyFDLite();
		DongleToChange[] fd = DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_FD, DinkeyChange.MODEL_MASK_ALL, null);
		assertEquals(1, fd.length);
		assertEquals("Lite", fd[0].modelAsString);
		assertEquals(200002L, fd[0].dongleNumber);
		assertEquals(2, DinkeyChange.getDongles(DinkeyChange.TYPE_MASK_ALL, DinkeyChange.MODEL_MASK_ALL, null).length);

		attach("1 2 AB12 100001 3");
		// With no FD dongle attached there is nothing to restore, giving error 1.
		assertEquals(1, error(DinkeyChange::restoreDinkeyFDLite));
	}

	@Test
	void machineIdIsStableAndUnsigned() throws Exception
	{
		// Two calls must agree, and the value lies in the unsigned 32-bit range held in a long, so
		// it is never negative.
		long id = DinkeyChange.getMachineID();
		assertEquals(id, DinkeyChange.getMachineID());
		assertTrue(id >= 0 && id <= 0xFFFFFFFFL);
	}

	@Test
	void softwareKeyDownloadsAreRefused()
	{
		// Each kind of download, including the demo key for a product code and model, is refused
		// with error 3.
		assertEquals(3, error(DinkeyChange::downloadTempSoftwareKey));
		assertEquals(3, error(DinkeyChange::downloadSoftwareKey));
		assertEquals(3, error(() -> DinkeyChange.downloadDemoSoftwareKey("AB12", DinkeyChange.SWKEY_MODEL_FD_LITE)));
	}
}
