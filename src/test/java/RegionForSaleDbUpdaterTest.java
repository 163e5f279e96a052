/*
 * Tests the updater end to end. Each test builds a worlds folder of regions.yml files in a
 * temporary directory, runs the program once in a separate JVM, then checks the printed per-world
 * counts and the rewritten files. Rewritten files are compared as parsed YAML, so key order and
 * flow or block style do not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class RegionForSaleDbUpdaterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	// Starts the real main in a child process whose working directory is the temporary folder and
	// whose default charset is ASCII.
	private String run() throws Exception
	{
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=US-ASCII", "-cp", System.getProperty("java.class.path"), "RegionForSaleDbUpdater")
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe buffer.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}
	
	private File world(String name, String regions) throws Exception
	{
		File file = new File(folder.getRoot(), "worlds/" + name + "/regions.yml");
		file.getParentFile().mkdirs();
		
		// With null regions only the world directory exists, so the program should report
		// FileNotFoundException and a count of 0 for it.
		if (regions != null)
		{
			Files.writeString(file.toPath(), regions);
		}
		
		return file;
	}
	
	private void assertRegions(String expected, File file) throws Exception
	{
		// The cast makes the call use assertEquals(Object, Object) on the two parsed maps.
		assertEquals((Object) new Yaml().load(expected), new Yaml().load(Files.readString(file.toPath())));
	}
	
	@Test
	public void movesGroundLevelsAndCountsThem() throws Exception
	{
		// shop1's owner is non-ASCII, so the test checks it survives a child whose default charset
		// is ASCII. The expected counts are alpha 2 (shop1, shop2), beta 1 and gamma 0, which
		// gives the overall total of 3.
		File alpha = world("alpha", "shop1:\n  info: {ground-level: 64, owner: ö}\n"
				+ "shop2:\n  info: {ground-level: 12}\n  region-rebuilding: {enabled: true}\n"
				+ "shop3:\n  info: {owner: y}\n");
		File beta = world("beta", "shop4:\n  info: {ground-level: 5}\n");
		String untouched = "shop5:\n  info:   {owner: z}\n";
		File gamma = world("gamma", untouched);
		world("missing", null);
		// A plain file inside worlds must be skipped and never named in the output.
		Files.writeString(new File(folder.getRoot(), "worlds/notes.txt").toPath(), "");
		
		String output = run();
		
		assertTrue(output, output.startsWith("Adapting files..."));
		assertTrue(output, output.contains("FileNotFoundException"));
		for (String line : new String[] {"alpha: 2", "beta: 1", "gamma: 0", "missing: 0", "Overall changes: 3\nDone."})
		{
			assertTrue(output, output.contains(line + "\n"));
		}
		assertTrue(output, !output.contains("notes.txt"));
		assertRegions("shop1: {info: {owner: ö}, region-rebuilding: {ground-level: 64}}\n"
				+ "shop2: {info: {}, region-rebuilding: {enabled: true, ground-level: 12}}\n"
				+ "shop3: {info: {owner: y}}\n", alpha);
		assertRegions("shop4: {info: {}, region-rebuilding: {ground-level: 5}}\n", beta);
		// gamma has no ground levels, so its text, including the odd spacing, must stay byte for
		// byte.
		assertEquals(untouched, Files.readString(gamma.toPath()));
	}
	
	@Test
	public void keepsLevelOfRegionWhoseRebuildingIsNoMap() throws Exception
	{
		// shop4's region-rebuilding is a scalar, not a map, so its ground-level stays in info and
		// only shop1 is counted.
		File file = world("world", "shop1: {info: {ground-level: 64}}\n"
				+ "shop4: {info: {ground-level: 12}, region-rebuilding: none}\n");
		
		assertTrue(run().contains("world: 1\n"));
		assertRegions("shop1: {info: {}, region-rebuilding: {ground-level: 64}}\n"
				+ "shop4: {info: {ground-level: 12}, region-rebuilding: none}\n", file);
	}
	
	@Test
	public void printsHintWithoutWorldsFolder() throws Exception
	{
		assertEquals("Folder 'worlds' not found. Is the jar in the right place?\n", run());
	}
}
