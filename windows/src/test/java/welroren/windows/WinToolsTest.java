package welroren.windows;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Reads Windows registry values through WinTools, on the stand-in registry library. */
class WinToolsTest
{
	private static final long HKEY_LOCAL_MACHINE = 0x80000002L;
	private static final long KEY_READ = 0x20019L;

	@Test
	void readsRegistryValues() throws IOException {
		Files.writeString(Path.of(System.getenv("WINTOOLS_REGISTRY")),
				"HKEY_LOCAL_MACHINE\\Software\\Test\\Name=Stand-in value\n"
				+ "HKEY_CURRENT_USER\\Software\\Test\\Other=x\n");
		String lib = Path.of(System.getProperty("wintools.library")).toAbsolutePath().toString();

		// the load flag is static: the failed load must come before the first good one
		IOException e = assertThrows(IOException.class, () -> new WinTools(lib + ".missing"));
		assertTrue(e.getMessage().startsWith("Cannot load DLL: "), e.getMessage());

		WinTools tools = new WinTools(lib);
		long key = tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, "Software\\Test", KEY_READ);
		assertEquals("Stand-in value", tools.regQueryValueEx(key, "Name"));
		assertThrows(IOException.class, () -> tools.regQueryValueEx(key, "Other"));
		tools.regCloseKey(key);
		assertThrows(IOException.class, () -> tools.regQueryValueEx(key, "Name"));
		assertThrows(IOException.class, () -> tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, "Software\\Missing", KEY_READ));

		// loaded once: a second instance skips System.load, so even a wrong path passes
		WinTools second = new WinTools(lib + ".missing");
		long again = second.regOpenKeyEx(HKEY_LOCAL_MACHINE, "Software\\Test", KEY_READ);
		assertEquals("Stand-in value", second.regQueryValueEx(again, "Name"));
		second.regCloseKey(again);
	}
}
