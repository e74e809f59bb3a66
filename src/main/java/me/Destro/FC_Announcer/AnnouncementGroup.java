/*
 * Mirrors the plugin config's "Announcement.<group>.<line>" section into fixed arrays of size cap
 * and writes edits back to that config. initialize resets every slot to a sentinel (-1, "" or
 * false) and then calls loadAnnouncements. loadAnnouncements scans group numbers 0 to cap-1 for
 * isCreated and packs the groups it finds into consecutive positions through trueGroup, and their
 * nonblank lines into consecutive ordinals through trueLine. Most mutators only write the config
 * and save it, so the arrays match the config again only after the next initialize.
 */
package me.Destro.FC_Announcer;

import static me.Destro.FC_Announcer.FC_Announcer.cap;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class AnnouncementGroup {

	private FC_Announcer plugin;
	public final Logger log = Logger.getLogger("Minecraft");
	FileConfiguration config;
	/**
	 * trueGroup maps a compact position (0 to announcementCount-1) to the group number used as the
	 * config key, and unused positions hold -1.
	 */
	int[] trueGroup; 			// trueGroup[index] = group
	/**
	 * Rows of trueLine and lines are indexed by the config group number, while totalLines,
	 * interval and isActive are indexed by position.
	 */
	int[][] trueLine;			// trueLine[group][index] = line
	String[][] lines;			// lines[group][line] = String
	int[] totalLines; 			// totalLines[index] = total
	int[] interval;				// interval[index] = interval;
	boolean[] isActive;			// isActive[index]
	int announcementCount;  	// Total announcements (groups)
	int maxLines;	  			// Length of the largest announcement group in lines
	
	public int getTotalLines(int x)
	{
		return totalLines[x];
	}
	
	public int getInterval(int x)
	{
		return interval[x];
	}
	
	public boolean getIsActive(int x)
	{
		return isActive[x];
	}
	
	public int getAnnouncementCount()
	{
		return announcementCount;
	}
	
	public int getMaxLines()
	{
		return maxLines;
	}
	
	public void increaseTotalLinesByOne(int x)
	{
		totalLines[x]++;
	}
	
	public void decreaseTotalLinesByOne(int x)
	{
		totalLines[x]--;
	}
	
    public AnnouncementGroup (FC_Announcer pluginInstance)//Constructor
    {  
    	plugin = pluginInstance;
		initialize();
    }
	
	public void initialize()
	{
		config = plugin.getConfig();
		lines = new String[cap][cap];
		trueGroup = new int[cap];
		trueLine = new int[cap][cap];
		totalLines = new int[cap];
		interval = new int[cap];
		isActive = new boolean[cap];
		for(int i = 0; i < cap; i++)
		{
			for(int j = 0; j < cap; j++)
			{
				lines[i][j] = "";
				trueLine[i][j] = -1;
			}
			// getLine checks these -1 sentinels to report a missing group or line as an empty
			// string.
			trueGroup[i] = -1;
			totalLines[i] = -1;
			interval[i] = -1;
			isActive[i] = false;
		}
		loadAnnouncements();
		plugin.saveConfig();
	}
	
	/*
	 * - Just as the function name suggests, this function does as much.
	 * - group is the group to set
	 * - line is the line to set
	 * - text is the text to set it to
	 * Creates master group level (completely new group)
	 */
	public void createNewAnnouncement(int group, int line, String text)			//Creates a completely new announcement group with input
	{
		config.set("Announcement." + group + "." + "isCreated", true);
		config.set("Announcement." + group + "." + "isActive", true);
		// A new group starts active with a 60-second interval and one line, and the in-memory
		// arrays stay unchanged until the next initialize.
		config.set("Announcement." + group + "." + "interval", 60);
		config.set("Announcement." + group + "." + "totalLines", 1);
		config.set("Announcement." + group + "." + line, text);
	}
	
	public void clearAnnouncement(int group)
	{
		config = plugin.getConfig();
		// Setting the group key to null drops its whole subtree; initialize then rebuilds every
		// array, so the remaining positions close the gap.
		config.set("Announcement." + group, null);
		initialize();
		plugin.saveConfig();
	}
	
	public boolean clearLine(int group, int line)
	{
		boolean moreThanOneLeft = false;
		try
		{
			// group is a position and line is a config line key. A blank line leaves everything
			// unchanged and still returns true, while any out-of-range index returns false.
			if(!lines[trueGroup[group]][line].equals(""))
			{
				setLine(null, group, line);
				//determine if it was the only line in the group
				moreThanOneLeft = totalLines[group] > 1;
				if(!moreThanOneLeft)
				{
					clearAnnouncement(trueGroup[group]);
				}
				else
				{
					addToTotalLines(group, -1);
				}
			}
		}catch(ArrayIndexOutOfBoundsException e)
		{
			return false;
		}
		
		return true;
	}
	
	public void loadAnnouncements()
	{
		config = plugin.getConfig();
		int groupIndex = -1;
		int lineIndex = -1;
		String line = "";
		announcementCount = 0;
		maxLines = 0;
		for(int i = 0; i < cap; i++)
		{
			// A missing isCreated reads as false, so gaps in the group numbers are skipped.
			if(config.getBoolean("Announcement." + i + ".isCreated")) // Found announcement, therefore increment index of trueGroup
			{
				groupIndex++;
				trueGroup[groupIndex] = i;
				interval[groupIndex] = config.getInt("Announcement." + i + ".interval");
				isActive[groupIndex] = config.getBoolean("Announcement." + i + ".isActive");	
				totalLines[groupIndex] = config.getInt("Announcement." + i + ".totalLines");
				lineIndex = -1;
				
				// Example: if groups 2 and 5 exist and 5 has text at keys 0 and 3, then trueGroup
				// = {2, 5}, trueLine[5] starts {0, 3}, totalLines[1] = 2 and announcementCount =
				// 2.
				for(int j = 0; j < cap; j++)
				{
					line = config.getString("Announcement." + i + "." + j);
					if(line != null)
					{
						if(!isBlankString(line))
						{
							lineIndex++;
							trueLine[i][lineIndex] = j;
							lines[i][j] = line;
						}
					}
				}
				// The stored totalLines is overwritten by the count of nonblank lines actually
				// found.
				config.set("Announcement." + i + "." + "totalLines", (lineIndex+1));
				totalLines[groupIndex] = lineIndex+1;
				if(lineIndex+1 > maxLines)
				{
					maxLines = lineIndex+1;
				}
			}
		}
		announcementCount = groupIndex + 1;
		plugin.saveConfig();
	}

	public void handleAutoEnable()
	{
		for(int i = 0; i < announcementCount; i++)
		{
			if(totalLines[i] > 0)
			{
				setIsActive(i, true);
			}
		}
	}
	/*
	 	lines[group][line] = String
		trueGroup[index] = group
		trueLine[group][index] = line
	 
	 */
	public String getLine(int x, int y) // x is group position order, y is line index position order
	{
		try{
			// x is a position and y is the ordinal of a nonblank line. Any -1 or out-of-range
			// index yields "", which broadcastMessage treats as the end of the group.
			if(trueGroup[x] > -1)
			{
				if(trueLine[trueGroup[x]][y] > -1)
				{
					return lines[trueGroup[x]] [trueLine[trueGroup[x]][y]];
				}
				else
					return "";
			}
			else
			{
				return "";
			}
			
				
		}catch(ArrayIndexOutOfBoundsException e)
		{
			return "";
		}
	}
	public void setIsActive(int x, boolean y)
	{
		config = plugin.getConfig();
		isActive[x] = y;
		config.set("Announcement." + trueGroup[x] + ".isActive", y);
		plugin.saveConfig();
	}
	
	public void editLine(int x, int y, String text)
	{
		config = plugin.getConfig();
		config.set("Announcement." + trueGroup[x] + "." + y, text);
		plugin.saveConfig();
	}
	public void addToTotalLines(int group, int amount)
	{
		config = plugin.getConfig();
		totalLines[group] += amount;
		config.set("Announcement." + trueGroup[group] + "." + "totalLines", totalLines[group]);
		plugin.saveConfig();
	}
	
	public void setInterval(int group, int interval_)
	{
		config = plugin.getConfig();
		config.set("Announcement." + trueGroup[group] + "." + "interval", interval_);
		plugin.saveConfig();
	}
	
	/*
	 * Base level of setting a line (editing a line). This is built for setting all announcements.
	 */
	public void setLine(String text, int group, int line)
	{
		config = plugin.getConfig();
		if(group < cap && group > -1 && line < cap && line > -1)
		{
			// An unfilled position has trueGroup -1, so this lookup misses and a new group is
			// created under the raw group number instead.
			if(config.getBoolean("Announcement." + trueGroup[group] + ".isCreated"))
			{
				String previousLine = lines[trueGroup[group]][line]; //prior to being edited
				// Only filling a previously blank slot raises totalLines; overwriting existing
				// text keeps the count.
				if(previousLine == null || isBlankString(lines[trueGroup[group]][line]))
				{
					addToTotalLines(group, 1);
				}
				editLine(group, line, text); // group index, stored line, text
			}
			else
			{
				createNewAnnouncement(group, line, text);
			}
		}
		plugin.saveConfig();
	}
	
	public Boolean isBlankString(String text)
	{
		// The literal text "null" counts as blank, just like the empty string.
		if(text.equals("") || text.equals("null"))
		{
			return true;
		}
		return false;
	}
	
}
