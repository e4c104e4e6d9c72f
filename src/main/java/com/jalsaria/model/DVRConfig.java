/*
 * Parses a device's menu configuration table from HTML into an array of ConfigOption rows,
 * dropping options whose name or type is on a deny list together with the options nested under
 * them. After parsing, it takes the model ID, total PPS and channel count from a DVRLogin to work
 * out the PPS budget per chip and the PPS each chip currently uses in each of three time records.
 * parsingCoinfigHTML must run first; the lookups and PPS figures read only the first
 * getConfigCount() entries. The static two-chip flag for model 8 is shared by all instances and by
 * the static chip helpers.
 */
package com.jalsaria.model;

public class DVRConfig {
	/**
	 * Return codes of parsingCoinfigHTML; -1 comes only from a failure inside its try block.
	 */
	public static final int PARSER_SUCCESS = 0x000;
	public static final int PARSER_NULL_DATA = 0x001;
	public static final int PARSER_WRONG_DATA = 0x002;
	public static final int PARSER_EXCEPTION_HAPPENS = -1;

	private final int tableMax = 300;
	/**
	 * Fixed capacity of 300 kept options; slots past totalConfigCount may still hold an unfilled
	 * ConfigOption.
	 */
	ConfigOption[] configOptions = new ConfigOption[tableMax];
	private int totalConfigCount = 0;
	/**
	 * Indexed [chip][time record]; chip indexes from getChipOfChannel stay within 0..3.
	 */
	private float[][] currentPPSOfChipByTime = new float[4][3];// max 4 chips, 3 PPS records per chip
	private float maxPPSPerChip = 0;
	private int modelID = 0;
	/**
	 * Static, so it is set by whichever instance last parsed a model 8 table and is read by the
	 * static getChipOfChannel and getChipNumByModel.
	 */
	private static boolean isDG8x2Stream = false;//model 8 running with two chips
	private boolean dataAvailable = false;
	/**
	 * Set when an option is rejected; while it holds, each following option nested deeper than
	 * that level is discarded too.
	 */
	private int skipLevel = -1;//-1:not skipping, other values:value of level we need to skip

	public DVRConfig() {
	}

	public int parsingCoinfigHTML(String html, DVRLogin dvrInfo) {
		if (html == null) {
			return PARSER_NULL_DATA;
		}

		String tr = "<tr><td>";
		String nr = "</td><td>";
		int i = 0, tdPos = 0, checkPos = 0;
		totalConfigCount = 0;
		
		// The header row must end with the LangItem1 column; data rows are searched from just
		// after it.
		checkPos = html.indexOf("LangItem1</td></tr>");//check if data could work
		if(checkPos == -1) {
			return PARSER_WRONG_DATA;
		}
		tdPos = checkPos + "LangItem1</td></tr>".length();
		
		modelID = dvrInfo.getModelID();
		float totalPPS = dvrInfo.getTotalPPS();
		int totalChannel = dvrInfo.getChannelNum();
		
		try {
			// i counts kept options, not rows read: a rejected row steps i back so its slot is
			// reused, and the loop stops at the first position with no further row start.
			for (i = 0; i < tableMax; i++) {
				configOptions[i] = new ConfigOption();
				checkPos = html.indexOf(tr, tdPos);
				if (checkPos == -1)
					break;

				int nrPos = html.indexOf(nr, tdPos);

				// get option name
				configOptions[i].name = html.substring(
						(checkPos + tr.length()), nrPos);
				// The level is the offset of '[' in the raw cell, so leading characters act as
				// indentation: for '  [Hue]' the level is 2, and dropping up to the bracket and
				// the last character leaves 'Hue'.
				configOptions[i].level = (short) configOptions[i].name
						.indexOf("[");
				configOptions[i].name = configOptions[i].name.substring(
						configOptions[i].level + 1,
						configOptions[i].name.length() - 1);
				configOptions[i].name.trim().equals("Activated");
				// Two level-0 options in a row mean the first had no nested options, so it is
				// renamed.
				if (i != 0) {
					if (configOptions[i].level == 0) {
						if (configOptions[i].level == configOptions[i - 1].level) {
							configOptions[i - 1].name = "Empty Level";
						}
					}
				}

				tdPos = nrPos + nr.length();

				// get option value
				nrPos = html.indexOf(nr, tdPos);
				configOptions[i].value = html.substring(tdPos, nrPos);
				tdPos = nrPos + nr.length();

				// get items
				nrPos = html.indexOf(nr, tdPos);
				configOptions[i].items = html.substring(tdPos, nrPos);
				tdPos = nrPos + nr.length();

				// get items count
				nrPos = html.indexOf(nr, tdPos);
				// An empty cell leaves the field at its default instead of being parsed.
				if(nrPos != tdPos){
					configOptions[i].itemsCount = Integer.parseInt(html.substring(tdPos, nrPos));
				}
				tdPos = nrPos + nr.length();

				// get options type
				nrPos = html.indexOf(nr, tdPos);
				configOptions[i].type = html.substring(tdPos, nrPos);
				tdPos = nrPos + nr.length();

				// get min
				nrPos = html.indexOf(nr, tdPos);
				if(nrPos != tdPos){
					// Min, max and delta cells carry one wrapping character on each side, which is
					// stripped before parsing.
					configOptions[i].min = Long.parseLong(html.substring(tdPos + 1, nrPos - 1));					
				}
				tdPos = nrPos + nr.length();

				// get max
				nrPos = html.indexOf(nr, tdPos);
				if(nrPos != tdPos){
					configOptions[i].max = Long.parseLong(html.substring(tdPos + 1, nrPos - 1));					
				}
				tdPos = nrPos + nr.length();

				// get delta
				nrPos = html.indexOf(nr, tdPos);
				if(nrPos != tdPos){
					configOptions[i].delta = Short.parseShort(html.substring(tdPos + 1, nrPos - 1));
				}
				tdPos = nrPos + nr.length();

				// get enable
				nrPos = html.indexOf(nr, tdPos);
				if(nrPos != tdPos){
					configOptions[i].enable = Short.parseShort(html.substring(tdPos, nrPos));
				}
				tdPos = nrPos + nr.length();

				// get unit
				nrPos = html.indexOf(nr, tdPos);
				configOptions[i].unit = html.substring(tdPos, nrPos);
				tdPos = nrPos + nr.length();

				// get lang name1
				nrPos = html.indexOf(nr, tdPos);
				configOptions[i].langName1 = html.substring(tdPos, nrPos);
				tdPos = nrPos + nr.length();

				// get lang item 1
				nrPos = html.indexOf("</td></tr>", tdPos);
				configOptions[i].langItem1 = html.substring(tdPos, nrPos);
				tdPos = nrPos + "</td></tr>".length();

				configOptions[i].parseOption();
				// While skipping, a deeper option is discarded; the first option at the same or a
				// shallower level ends the skip and is then checked like any other.
				if(skipLevel != -1) {//skip some options
					if(configOptions[i].level > skipLevel) {
						i--;
						continue;
					} else {
						skipLevel = -1;
					}
				}
				// A rejected option starts a new skip at its own level, so its nested options are
				// dropped with it.
				if(!checkValidName(configOptions[i].name) || !checkValidType(configOptions[i].type)) {
					skipLevel = configOptions[i].level;
					i--;
				}
			}
			// After the break, i points at the freshly created but unfilled slot, so it equals the
			// number of kept options.
			totalConfigCount = i;
			//check if model 8 runs with two chips
			if(modelID == 8) {
				// Must run before getChipNumByModel, since model 8 counts one or two chips from
				// this flag.
				isDG8x2Stream = checkDG8x2Stream();
			}
			// For example, 480 total PPS on model 35, which counts four chips, gives 120 per chip.
			maxPPSPerChip = totalPPS / getChipNumByModel(modelID);
			initCurrentPPSRecord(totalChannel);
		} catch (Exception e) {
			System.out
					.println("Error happens while parsing menu config data");
			return PARSER_EXCEPTION_HAPPENS;
		}
		dataAvailable = true;
		return PARSER_SUCCESS;
	}


	public boolean isAvailable() {
		return dataAvailable;
	}

	/**
	 * Clears the parsed options and PPS figures; modelID and the static model 8 flag keep their
	 * values.
	 */
	public void reset() {
		for (int i = 0; i < totalConfigCount; i++) {
			configOptions[i] = null;
		}
		totalConfigCount = 0;
		for(int i=0; i<4; i++){
			for(int j=0; j<3; j++){
				currentPPSOfChipByTime[i][j] = 0;
			}
		}
		maxPPSPerChip = 0;
		System.gc();
		dataAvailable = false;
	}

	public ConfigOption[] getConfigOptions() {
		return configOptions;
	}

	public int getConfigCount() {
		return totalConfigCount;
	}
	
	//check if the record resolution and max record PPS need two chips
	public boolean checkDG8x2Stream()
	{
		// Remembers the resolution picked by the latest 'Record Resolution' option and decides at
		// the first 'Max Rec. PPS' option, so the resolution option must come earlier in the table
		// to count.
		int i, resIndex, ppsIndex;
		resIndex = -1;
		for (i = 0; i < totalConfigCount; i++) {
			if (configOptions[i].name.equals("Record Resolution")) {
				// valueArray[0] is used as an index into itemsArray to get the current resolution
				// text.
				ppsIndex = Integer.parseInt(configOptions[i].valueArray[0]);
				if (configOptions[i].itemsArray[ppsIndex].equals("720*576"))
					resIndex = 0;
				else if (configOptions[i].itemsArray[ppsIndex].equals("720*480"))
					resIndex = 1;
				else if (configOptions[i].itemsArray[ppsIndex].equals("720*288"))
					resIndex = 2;
				else if (configOptions[i].itemsArray[ppsIndex].equals("720*240"))
					resIndex = 3;
				else if (configOptions[i].itemsArray[ppsIndex].equals("352*288"))
					resIndex = 4;
				else if (configOptions[i].itemsArray[ppsIndex].equals("352*240"))
					resIndex = 5;
				else
					resIndex = -1;
			}
			else if (configOptions[i].name.equals("Max Rec. PPS")) {
				ppsIndex = Integer.parseInt(configOptions[i].valueArray[0]);
				// The cases fall through, so a resolution also returns true for the figures of
				// every later case: for index 1 (720*480), a value of 60 or of 100 both return
				// true. An unrecognised resolution returns false.
				switch(resIndex) {
				case 0:
					if(ppsIndex == 50)
						return true;
				case 1:
					if(ppsIndex == 60)
						return true;
				case 2:
					if(ppsIndex == 100)
						return true;
				case 3:
					if(ppsIndex == 120)
						return true;
				case 4:
					if(ppsIndex == 200)
						return true;
				case 5:
					if(ppsIndex == 240)
						return true;
				case -1:
					return false;	
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Sums, per chip and per time record, the PPS of every channel in the first 'Normal PPS'
	 * option, which stores three values per channel in channel order.
	 */
	public void initCurrentPPSRecord(int totalChannel){
		for(int i=0; i<4; i++){
			for(int j=0; j<3; j++){
				currentPPSOfChipByTime[i][j] = 0;
			}
		}
		for(int i=0; i<totalConfigCount; i++){
			if(!configOptions[i].name.equals("Normal PPS"))
				continue;
			// For example, itemsCount 12 covers channels 1 to 4, and channel 2 uses valueArray
			// entries 3, 4 and 5; each entry indexes the PPS text in itemsArray.
			for(int j=0; j<configOptions[i].itemsCount/3; j++){
				int chipIndex = getChipOfChannel(j+1, modelID, totalChannel);
				for(int k=0; k<3; k++){
					int ppsIndex = Integer.parseInt(configOptions[i].valueArray[j*3+k]);
					currentPPSOfChipByTime[chipIndex][k] += Float.parseFloat(configOptions[i].itemsArray[ppsIndex]);					
				}
			}
			break;
		}
	}
	
	public float getMaxPPSPerChip() {
		return maxPPSPerChip;
	}

	/**
	 * Returns -1 when neither option name is present.
	 */
	public int getPresetConfigValue() {
		int value = -1;
		for (int i = 0; i < totalConfigCount; i++) {
			if (configOptions[i].name.equals("Preset Config")||configOptions[i].name.equals("Global Configuration")) {
				value = Integer.parseInt(configOptions[i].valueArray[0]);
				break;
			}
		}
		return value;
	}

	public int getDataLifetimeModeValue() {
		int value = -1;
		for (int i = 0; i < totalConfigCount; i++) {
			if (configOptions[i].name.equals("Data Lifetime Mode")) {
				value = Integer.parseInt(configOptions[i].valueArray[0]);
				break;
			}
		}
		return value;
	}
	
	/**
	 * chipIndex must be 0..3 and time 0..2, or the array access throws.
	 */
	public float getCurrentPPSofChipByTime(int chipIndex, int time){
		return currentPPSOfChipByTime[chipIndex][time];
	}

	public void setCurrentPPSofChipByTime(int chipIndex, int time, int value){
		currentPPSOfChipByTime[chipIndex][time] = value;
	}
	
	/**
	 * ch is 1-based. Model 33 alternates chips, so channel 1 maps to chip 1 and channel 2 to chip
	 * 0; model 35 does the same below channel 8 and adds 2 from channel 8 on, so channel 9 maps to
	 * chip 3.
	 */
	public static int getChipOfChannel(int ch, int modelID, int totalChannel){
		int chipIndex = 0;
		switch(modelID){
		case 33:
			chipIndex = ch % 2;
			break;
		// With two chips, only channels above both 4 and half the total go to chip 1: with 8
		// channels, channel 5 maps to chip 1, but with 16 channels, channels 5 to 8 stay on chip
		// 0.
		case 8:
			if(ch <= 4)
				chipIndex = 0;
			else{
				if(isDG8x2Stream){//two chips
					if(ch > totalChannel/2)
						chipIndex = 1;
				} else{//one chip
					chipIndex = 0;
				}
			}
			break;
		case 35:
			if(ch < 8)
				chipIndex = ch % 2;
			else
				chipIndex = ch % 2 + 2;
				break;
		default:
			chipIndex = 0;
			break;
		}
		return chipIndex;
	}

	/**
	 * Unknown models count one chip.
	 */
	public static int getChipNumByModel(int modelID) {
		int chipCount = 2;
		switch(modelID){
		case 33:
			chipCount = 2;
			break;
		case 8:
			if(isDG8x2Stream)
				chipCount = 2;//two chips
			else
				chipCount = 1;//one chip
			break;
		case 35:
			chipCount = 4;
			break;
		default:
			chipCount = 1;
			break;
		}
		return chipCount;
	}
		
	/**
	 * Names are matched whole and case-sensitively; a match gets the option and its nested options
	 * skipped.
	 */
	private boolean checkValidName(String name) {
		boolean isValid = true;
		String[] invalidOptionNames = new String[] {"Language", "Privacy Mask Select", "ezDDNS", "Date/Time", "Data Lifetime Setup",
				"RS485 Setup", "User Management", "OSD Transparency", "Dome Protocol", "Dome ID",
				"Brightness", "Contrast", "Saturation", "Hue",
				"Covert/Privacy Mask", "Hidden/Privacy Mask", "Hidden", "Covert", "Adjust Video", "Audio Association", "Record Mode Setup", "Sequence Setup", "Event Full Screen", "Motion Detect","Detection Config",
				"Total Size","Free Size", "Avail. Rec Time", "Est. Rec Period", "POS Setup", "Shutdown", "Schedule Table", "Holiday Setup", "Audio Output/Key Beep","UPS Setup", "Per Camera Config", "Recording Schedule Setup",
				"Clear Data","Day ABR (KByte)", "Night ABR (KByte)", "Weekend ABR (KByte)", "Reboot", "Network", "Stream", "Mouse Sensitivity"};
		for(int i=0; i<invalidOptionNames.length; i++){
			if(name.equals(invalidOptionNames[i])){
				isValid = false;
				return isValid;
			}
		}
		return isValid;
	}

	/**
	 * Types are matched exactly; a match skips the option just as a listed name does.
	 */
	private boolean checkValidType(String type) {
		boolean isValid = true;
		String[] invalidTypes = new String[] {"NONE", "DOIT", "CALLBACK","RESOLUTION"};
		for(int i=0; i<invalidTypes.length; i++){
			if(type.equals(invalidTypes[i])){
				isValid = false;
				return isValid;
			}
		}
		return isValid;
	}
}
