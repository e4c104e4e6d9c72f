/*
 * Holds one configuration entry in public fields and splits its comma-separated text fields into
 * arrays. A caller fills name, type, value, items, langItem1, max and itemsCount, then calls
 * parseOption, which fills itemsArray, valueArray and langItemsArray. The literal text (null)
 * marks an absent list. resetOption clears the fields so the object can be reused, printOption
 * dumps them when the static debugging flag is set, and copyOption builds a deep copy.
 */
package com.jalsaria.model;

public class ConfigOption {
    public String name = null;
    public short level = 0;
    public String value = null;
    public String[] valueArray = null;
    public String items = null;
    public String[] itemsArray = null;
    public int itemsCount = 0;
    public String type = null;
    public long min = 0;
    public long max = 0;
    public short delta = 0;
    public short enable = 0;
    public short enableArray[] = null;
    public String unit = null;
    public String langName1 = null;
    public String langItem1 = null;
    public String[] langItemsArray = null;
    
    static public boolean debugging=false;
    /**
     * Each list is cut at commas, and a piece is kept only if a comma follows it, so text after
     * the last comma is dropped. Slots left over when the commas run out stay null. items, value
     * and langItem1 must be non-null, and so must type when items is (null), or trim and equals
     * throw.
     */
    public void parseOption()throws Exception{
        String array;
        int end;

        //PARSE ITEMS
    	array = this.items.trim();
        // An absent list for ONOFF or YESNO gets built-in labels, so index 0 is OFF or No and
        // index 1 is ON or Yes; for any other type the array stays (null) and itemsArray keeps its
        // old value.
        if( array.equals("(null)") ) // Add default value to null
        {
	        if( this.type.equals("ONOFF"))
	        	array = "     OFF,      ON,";
	        if( this.type.equals("YESNO"))
	        	array = "  No, Yes,";
        }

    	if( !array.equals("(null)") ){
    		// Items get max+1 slots; with max 1, "OFF, ON," gives {OFF, ON}, and with max 2 the
    		// third slot stays null.
    		this.itemsArray = new String[(int)(this.max+1)];
	        
	        for(int i=0;i<(int)(this.max+1);i++){
	        	end = array.indexOf(",");
		        if( end==-1 ){
		           break;
		        }
	
		        // trim strips the padding around each piece, so "     OFF" becomes OFF.
		        this.itemsArray[i] = (array.substring(0, end)).trim();
	        	array = array.substring(end+1, array.length());
	        }
    	}
        
        //PARSE VALUES
    	array = this.value.trim();
        if( !array.equals("(null)") ){
        	// Values are sized by itemsCount, not max; with itemsCount 2, "3, 5," gives {3, 5}.
        	this.valueArray = new String[itemsCount];
	        
	        for(int i=0;i<itemsCount;i++){
		        end = array.indexOf(",");
		        if( end==-1 ){
		           break;
		        }
		        this.valueArray[i] = (array.substring(0, end)).trim();
	
		        // After the last slot the remainder is not cut again, since the loop ends there.
		        if(i+1<itemsCount)
		        	array = array.substring(end+1, array.length());
	        }
        }
        
        //PARSE LANGUAGE
    	array = this.langItem1.trim();
        if( !array.equals("(null)") ){
    		// Language labels use the same max+1 sizing and comma rule as items.
    		this.langItemsArray = new String[(int)(this.max+1)];
	        
	        for(int i=0;i<(int)(this.max+1);i++){
	        	end = array.indexOf(",");
		        if( end==-1 ){
		           break;
		        }
	
		        this.langItemsArray[i] = (array.substring(0, end)).trim();
	        	array = array.substring(end+1, array.length());
	        }
    	}
        
    }
    
    /**
     * Restores the declared defaults so the object can be filled and parsed again.
     */
    public void resetOption(){
        this.name = null;	//Character string
        this.level = 0;
        this.value = null;	//Character string
        this.valueArray = null;
        this.items = null;	//Character string
        this.itemsArray = null;
        this.itemsCount = 0;
        this.type = null;	//Character string
        this.min = 0;
        this.max = 0;
        this.delta = 0;
        this.enable = 0;
        this.enableArray = null;
        this.unit = null;
        this.langName1 = null;
        this.langItem1 = null;
    }
    
    public void printOption(){
    	if(debugging){
    		System.out.println("name : " + this.name);
    		System.out.println("level : " + this.level);
    		System.out.println("value : " + this.value);
    		// The arrays are listed only when their source text is non-empty and not (null), so
    		// parseOption must have run first for valueArray and itemsArray to exist.
    		if( this.value != null && !this.value.equals("(null)") && !this.value.equals("") ){
    			for( int i = 0 ; i < this.valueArray.length ; i++ )
    				System.out.println("valueArray[" + i + "] = " + this.valueArray[i]);
    		}
	        System.out.println("items : " + this.items);
    		if( this.items != null && !this.items.equals("(null)") && !this.items.equals("") ){
    			for( int i = 0 ; i < this.itemsArray.length ; i++ )
    				System.out.println("itemsArray[" + i + "] = " + this.itemsArray[i]);
    		}
	        System.out.println("itemsCount : " + this.itemsCount);
	        System.out.println("type : " + this.type);
	        System.out.println("min : " + this.min);
	        System.out.println("max : " + this.max);
	        System.out.println("delta : " + this.delta);
	        System.out.println("enable : " + this.enable);
    		if( this.enableArray != null ){
    			for( int i = 0 ; i < this.enableArray.length ; i++ )
    				System.out.println("enableArray[" + i + "] = " + this.enableArray[i]);
    		}
	        System.out.println("unit : " + this.unit);
	        System.out.println("langName1 : " + this.langName1);
	        System.out.println("langItem1 : " + this.langItem1);
    	}
    }

    /**
     * Builds new strings and new arrays, so changing the copy's arrays leaves this option as it
     * is; items is copied without a null check, so it must be non-null here.
     */
    public ConfigOption copyOption(){
    	ConfigOption option = new ConfigOption();
    	
    	option.name = this.name != null? new String(this.name) : null;
    	option.level = this.level;
    	option.value = this.value != null? new String(this.value) : null;
        option.valueArray = copyStrings(this.valueArray);
        
        option.items = new String(this.items);
        option.itemsArray = copyStrings(this.itemsArray);
        option.itemsCount = this.itemsCount;
    	option.type = this.type != null?  new String(this.type) : null;
        option.min = this.min;
        option.max = this.max;
        option.delta = this.delta;
        option.enable = this.enable;
        if( this.enableArray == null )
        	option.enableArray = null;
        else{
        	option.enableArray = new short[this.enableArray.length];
        	// Copying element by element keeps the short array from being shared.
        	for( int i = 0 ; i < this.enableArray.length ; i++ )
        		option.enableArray[i] = this.enableArray[i];
        }
    	option.unit = this.unit != null? new String(this.unit) : null;
    	option.langName1 = this.langName1 != null? new String(this.langName1) : null;
    	option.langItem1 = this.langItem1 != null? new String(this.langItem1) : null;
        option.langItemsArray = copyStrings(this.langItemsArray);

    	return option;
    }
    
    // A new array of new strings, or null for null.
    private static String[] copyStrings(String[] array){
        if( array == null )
        	return null;
        String[] copy = new String[array.length];
        for( int i = 0 ; i < array.length ; i++ )
        	copy[i] = array[i] != null? new String(array[i]) : null;
        return copy;
    }
    
}
