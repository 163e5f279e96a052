/*
 * Moves each region's "ground-level" value out of its "info" map and into its "region-rebuilding"
 * map, in the regions.yml file of every subfolder of a "worlds" folder in the working directory.
 * main walks those subfolders and loads each file with SnakeYAML into nested maps. It edits the
 * maps in place and writes the whole structure back only when at least one region changed. It
 * prints a count for each world and a total at the end.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class RegionForSaleDbUpdater
{
	public static void main(String args[])
	{
		File folder = new File("worlds");
		
		if (folder.exists())
		{
			System.out.println("Adapting files...");
			
			File[] worldFolders = folder.listFiles();
			int overallCounter = 0;
			
			for (int i = 0; i < worldFolders.length; ++i)
			{
				if (worldFolders[i].isDirectory())
				{
					// A missing regions.yml throws FileNotFoundException, an IOException caught
					// below, so that world reports 0 and the loop moves on.
					File file = new File(worldFolders[i].getPath() + File.separator + "regions.yml");
					Yaml yaml = new Yaml();
					int worldCounter = 0;
					
					try
					{
						FileInputStream input = new FileInputStream(file);
						Object value = yaml.load(input);
						input.close();
						@SuppressWarnings("unchecked")
						HashMap<String, Object> regions = (HashMap<String, Object>) value;
						
						// An empty file loads as null, so there is nothing to migrate or save.
						if (regions != null)
						{
							for (Map.Entry<String, Object> entry : regions.entrySet())
							{
								// A region whose value, info or level has an unexpected type
								// throws ClassCastException and is skipped unchanged.
								try
								{
									@SuppressWarnings("unchecked")
									HashMap<String, Object> region = (HashMap<String, Object>) entry.getValue();
									
									value = region.get("info");
									
									if (value != null)
									{
										@SuppressWarnings("unchecked")
										HashMap<String, Object> info = (HashMap<String, Object>) value;
										
										// Example: info {ground-level: 64} becomes
										// region-rebuilding {ground-level: 64}, and the key is
										// removed from info.
										Integer level = (Integer) info.get("ground-level");
										
										if (level != null)
										{
											value = region.get("region-rebuilding");
											
											HashMap<String, Object> regionRebuilding = null;
											
											// Create the target map when a region has none yet, so
											// the level read from "info" has somewhere to
											// go.
											if (value == null)
											{
												regionRebuilding = new HashMap<String, Object>();
												region.put("region-rebuilding", regionRebuilding);
											}
											else
											{
												@SuppressWarnings("unchecked")
												HashMap<String, Object> temp = (HashMap<String, Object>) value;
												regionRebuilding = temp;
											}
											
											regionRebuilding.put("ground-level", level);
											info.remove("ground-level");
											
											worldCounter += 1;
										}
									}
								}
								catch (ClassCastException exception)
								{
									//continue
								}
							}
							
							// Files with no migrated region are left untouched on disk.
							if (worldCounter != 0)
							{
								FileWriter writer = null;
								
								try
								{
									writer = new FileWriter(file, StandardCharsets.UTF_8);
									yaml.dump(regions, writer);
									writer.close();
								}
								catch (Exception exception)
								{
									// The world's count is still printed and added to the total
									// even though nothing was saved.
									System.out.println("[!] Could not save changes for world '" + worldFolders[i].getName() + "'");
								}
							}
						}
					}
					catch (IOException exception)
					{
						exception.printStackTrace();
					}
					
					System.out.println(worldFolders[i].getName() + ": " + worldCounter);
					overallCounter += worldCounter;
				}
			}
			
			System.out.println("Overall changes: " + overallCounter);
			System.out.println("Done.");
		}
		else
		{
			System.out.println("Folder 'worlds' not found. Is the jar in the right place?");
		}
	}
}
