/*
 * Lets the user browse a DVR's menu configuration as nested lists, edit one group of values at a
 * time, and send the changed values back to the DVR. configOptions is a flat array in which a
 * larger level marks a child of the entry before it. nextList, enterList and prevList walk that
 * array and fill one of six ConfigItem lists; setCurrentDisplay then copies the active list into
 * optionList, which backs the ListView adapter. At a leaf, buildOptionItem and buildSingleItem add
 * widgets to setupForm, and optionIndexList records one configOptions index for each child widget.
 * doSetup reads the widgets back in that order, validates them and sends the changes through
 * DVRHttpCmder; the listener callbacks report the outcome through a Handler.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.model.ConfigItem;
import com.jalsaria.hd.model.MenuConfigAdapter;
import com.jalsaria.model.ConfigOption;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DSTTime;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.ISetMenuConfigListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DVRMenuConfigActivity extends Activity implements ISetMenuConfigListener{
	
	// widgets
	private Button closeBtn=null;
	private Button backBtn=null;
	private Button confirmBtn=null;
	private LinearLayout setupForm=null;
	private ScrollView setupFormScroll=null;
	
	protected MyApp appSetting;
	private boolean debugging = false;
	private DVRLogin loginData = null;
	private DVRConfig config = null;
    /**
     * Flat option tree loaded in onCreate. An entry's children follow it with a larger level, and
     * a sibling group ends at the first entry with a smaller level. Only the first configCount
     * entries are read.
     */
    private ConfigOption configOptions[] = null;
    private DVRPlayerController playerController = null;
    
    private int configCount = 0;
    private ListView listView = null;
    private MenuConfigAdapter menuAdapter = null;
	private ProgressDialog loadingDialog = null;
    private static final int SETMENU_SUCCESS = 0;
    private static final int SETMENU_FAILED = 1;
    
    /**
     * Level of the entries in the list now shown. enterList and prevList reset it from the entry
     * being opened.
     */
    private int currentLevel = 0;
    private int currentPage = 0;
    private static final int MAXPAGE = 15;
    /**
     * One slot per navigation depth, indexed by currentPage. A slot holds either the configOptions
     * index of the entry opened at that depth or one of the negative markers below for a selector
     * page. prevList reads it to rebuild the previous screen. It holds depths 0 to 14.
     */
    private int[] pageEntryBackup = new int[MAXPAGE];

    /**
     * These flags tell nextList and prevList which selector page is on screen, so that a tap picks
     * a row index (camera, alert, list item, time or exception) instead of a menu entry found by
     * name.
     */
    private boolean underSetup = false;
    private boolean underCameraList = false;
    private boolean underAlertList = false;
    private boolean underLstList = false;
    private boolean underTimeList = false;
    private boolean underPosExpList = false;
    
    /**
     * The list the adapter shows. setCurrentDisplay clears it and refills it from one of the lists
     * below, so rows belong in those lists and not here.
     */
    private ArrayList<ConfigItem> optionList = new ArrayList<ConfigItem>();
    	
    //begin config item list
    private ArrayList<ConfigItem> theList = new ArrayList<ConfigItem>();   
    //camera list 
    private ArrayList<ConfigItem> cameraList = new ArrayList<ConfigItem>();
    //alert list
    private ArrayList<ConfigItem> alertList = new ArrayList<ConfigItem>();
    //list select (LSTSEL) items
    private ArrayList<ConfigItem> lstList = new ArrayList<ConfigItem>();
    //position exception list
    private ArrayList<ConfigItem> posExpList = new ArrayList<ConfigItem>();
    //time list
    private ArrayList<ConfigItem> timeList = new ArrayList<ConfigItem>();

    
    //0- theList, 1- cameraList, 2- alertList, 3 -lstList, 4-timeList, 5-setup form, 6-posExpList
    private final int theListOpt = 0;
    private final int cameraListOpt = 1;
    private final int alertListOpt = 2;
    private final int lstListOpt = 3;
    private final int timeListOpt = 4;
    /**
     * setupformOpt has no list of its own: setCurrentDisplay hides the ListView and shows the form
     * scroll instead.
     */
    private final int setupformOpt = 5;
    private final int posExpOpt = 6;
    
    /**
     * These markers are negative so they cannot clash with a configOptions index in
     * pageEntryBackup. BeginList marks the top page; each other marker records the kind of
     * selector page a row was picked on.
     */
    private final int BeginList= -1;
    private final int CameraList = -2;
    private final int AlertList = -3;
    private final int LstList = -4;
    private final int TimeList = -5;
    private final int PosExpList = -6;
    
    /**
     * Runs parallel to setupForm's children: entry i is the configOptions index for child i, or
     * configCount for a title that carries a value in its text only. doSetup depends on this
     * match.
     */
    private ArrayList<Integer> optionIndexList = new ArrayList<Integer>();
    private String updateErrorMsg = "none";
    
	// view tags
	private final int textView=0;
	/**
	 * Integer tags put on form widgets. doSetup skips any child tagged textView as a title.
	 */
	private final int spinner=1;
	private final int editText=2;
	private final int dateEdit=3;
	private final int timeEdit=4;
	/**
	 * Set only when the user closes the screen, backs out of the top page, or confirms a finished
	 * update. onPause checks it before notifying the controller.
	 */
	private boolean bLeaved = false;

    /**
     * Listener for close button
     */
    private View.OnClickListener closeBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	bLeaved = true;
            finish();
        }
    };
    
    /**
     * Listener for back button
     */
    private View.OnClickListener prevBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Same steps as onBackPressed below the top page: go back one step, show the list
        	// again if the form was showing, and hide the submit button.
        	if(currentPage > 0){
        		prevList();
        		
        		if(listView.getVisibility()==View.GONE){
        			listView.setVisibility(View.VISIBLE);
        			setupFormScroll.setVisibility(View.GONE);
        			confirmBtn.setVisibility(View.GONE);
        		}
        		
        		underSetup = false;
        		menuAdapter.notifyDataSetChanged();
        	}
        	     	
        	// Checked again after prevList has lowered currentPage, so the back button hides as
        	// soon as the top page is reached.
        	if(currentPage==0){
        		backBtn.setVisibility(View.GONE);
        	}
        }
    };
    
    private View.OnClickListener confirmBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {   	
        	// The progress dialog is opened before doSetup runs. doSetup replaces it once the
        	// request is sent, or alertDialogWithoutFinish closes it on a validation error or when
        	// nothing changed.
        	loadingDialog = ProgressDialog.show(DVRMenuConfigActivity.this,
    				"Connecting...", "DVR Connecting...", true,true);
        	
        	doSetup();
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
    	public void onItemClick(AdapterView<?> listView, View itemView, int index,
	            long viewID){
    		// nextList runs first, so the flags it sets or clears decide which list is shown again
    		// here. When nextList has opened a form, no flag is set, and the else branch refreshes
    		// theList behind the hidden ListView.
    		nextList(index);
    		
    		if(underCameraList){
    			System.out.println("underCameraList");
    			setCurrentDisplay(cameraListOpt);
    		}
    		else if(underAlertList){
    			System.out.println("underAlertList");
    			setCurrentDisplay(alertListOpt);    		
    		}
    		else if(underLstList){
    			System.out.println("underlstList");
    			setCurrentDisplay(lstListOpt);
    		}
    		else if(underTimeList){
    			System.out.println("underTimeList");
    			setCurrentDisplay(timeListOpt); 		
    		}
    		else if(underPosExpList){
    			System.out.println("underPosExpList");
    			setCurrentDisplay(posExpOpt);			
    		}
    		else{
    			System.out.println("ELSE");
    			setCurrentDisplay(theListOpt); 
    		}
    		
    		backBtn.setVisibility(View.VISIBLE);
    	}
    };
    
    /**
     * Row picked on the last selector page, or -1 for none. For cameras it is channelSelectMin
     * plus the row, so min 0 and the third row give 2. Multi-valued options are indexed with
     * theChoiced*3 + theChoicedTime.
     */
    private int theChoiced = -1;
    /**
     * Lowest channel of the current CAMSEL range, kept so that a tapped row can be turned back
     * into a channel number.
     */
    private long channelSelectMin = 0L;
    /**
     * Row of the Day/Night/Weekend page, from 0 to 2, or -1 when no time page is in use.
     */
    private int theChoicedTime = -1;
    
	// data setup
	private boolean allowEmptySpace=true;
	
	// system flag config
	private boolean displayUnknowOption=false;   
    
    /**
     * init UI innerFields,listeners
     */
    private void initUI(){
    	// Back and submit start hidden, and the navigation code shows them when needed.
    	backBtn = (Button) findViewById(R.id.menuconfig_back);
    	closeBtn = (Button) findViewById(R.id.menuconfig_close);
    	confirmBtn = (Button) findViewById(R.id.menuconfig_submit);
    	setupFormScroll = (ScrollView) findViewById(R.id.config_setup_scroll);
    	setupForm = (LinearLayout) findViewById(R.id.config_setup);
    	
    	closeBtn.setOnClickListener(closeBtnListener);
        backBtn.setOnClickListener(prevBtnListener);
        confirmBtn.setOnClickListener(confirmBtnListener);
        
        backBtn.setVisibility(View.GONE);
        confirmBtn.setVisibility(View.GONE);
    	
    	listView = (ListView) findViewById(R.id.menulist);
    	// The adapter is bound to optionList only once, so later screens change only the contents
    	// of that list and then notify.
    	menuAdapter = new MenuConfigAdapter(this, R.layout.config_item, optionList);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(itemClickListener);
        
    	return;
    }
    
    /**
     * Reads the config and the controller from GlobalSetting. The config must already hold its
     * options, because setup calls beginList, which reads configOptions[0] at once.
     */
    protected void onCreate(Bundle savedInstanceState) { 	
        super.onCreate(savedInstanceState);  	 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_list);
        
        // init values
        appSetting = GlobalSetting.getInstance().getAppSetting();
        config = (DVRConfig) appSetting.getDVRConfig();

    	playerController = (DVRPlayerController) GlobalSetting.getInstance().getDVRController();
    	loginData = GlobalSetting.getInstance().getHttpCmder().getLoginInfo();
    	
        // config items
        configOptions = config.getConfigOptions();
	    configCount = config.getConfigCount();
        
        // init UI key innerFields,listeners
        initUI();
        
        // reset the page entries and show the first list
        setup();
    }
    
    protected void onStart() {
    	super.onStart();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStart()",DebugMessage.DEBUG_ACTIVITY);
    }
    
    protected void onRestart() {
    	super.onRestart();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()",DebugMessage.DEBUG_ACTIVITY);
    }
    
    protected void onResume() {
    	super.onResume();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onResume()",DebugMessage.DEBUG_ACTIVITY);
    }
    
    /**
     * Runs on every pause. bLeaved limits the close notice to the cases where the user actually
     * left the screen.
     */
    protected void onPause() {
    	super.onPause();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onPause()",DebugMessage.DEBUG_ACTIVITY);
    	/*
    	 * notify the controller that the config is closed once the user has left
    	 */
    	if(bLeaved && playerController != null)
    		playerController.onCloseConfig();
    }
    
    protected void onStop() {
    	super.onStop();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStop()",DebugMessage.DEBUG_ACTIVITY);
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()",DebugMessage.DEBUG_ACTIVITY);
    }
    
    
    /**
     * Below the top page, back moves up one level, as the back button does. On the top page it
     * marks the exit and lets the activity finish.
     */
    public void onBackPressed() {
    	if(currentPage>0){
        	prevList();
        	
    		if(listView.getVisibility()==View.GONE){
    			listView.setVisibility(View.VISIBLE);
    			setupFormScroll.setVisibility(View.GONE);
    			confirmBtn.setVisibility(View.GONE);
    		}
    		
    		underSetup = false;
    		menuAdapter.notifyDataSetChanged();
    	}
    	else{ //currentPage == 0
        	bLeaved = true;
        	super.onBackPressed();
    	}
    	
    	if(currentPage==0){
    		backBtn.setVisibility(View.GONE);
    	}
    	
    	
    	return;
    }
    
	/**
	 * Setup page Element
	 */
    private void setup(){  	
    	// Every slot is reset to BeginList, so when prevList lands on a depth that was never
    	// written, it rebuilds the top list.
    	currentPage = 0;
    	
    	for(int i=0; i<MAXPAGE; i++)
    		pageEntryBackup[i] = BeginList;

    	beginList();	    
	    	
	    setCurrentDisplay(theListOpt);  
	    
	    menuAdapter.notifyDataSetChanged();
    }
    
    private void beginList(){
    	// The top level is taken from the first option, so the array must not be empty. Only
    	// entries at that level are listed, except the ones named Shutdown and Empty Level.
    	currentLevel = configOptions[0].level;
    	theList.clear();
    	
    	for (int i = 0; i < configCount; i++){
    		if(configOptions[i].level == currentLevel && 
    				!configOptions[i].name.equals("Shutdown") &&
    				!configOptions[i].name.equals("Empty Level")){
    			theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");     			
    			System.out.println("beginList: " + configOptions[i].name);
    		}
		}
    }
    
    /**
     * Called with the tapped row before the screen changes. On a menu page it finds the entry by
     * name and level, then either opens a selector page when the entry's first child is a
     * selector, or passes the entry to enterList. On a selector page it stores the choice and
     * reopens the group of the entry that owns the selector.
     */
    private void nextList(int index){
    	int entryOption = 0;
    	// currentPage grows before any slot is written, so slot 0 always keeps BeginList.
    	currentPage++;
    	int count = 0;
    	
    	if(!underCameraList && !underAlertList && !underLstList && !underTimeList && !underPosExpList){
        	String select = optionList.get(index).getTitle();
        	
		    System.out.println("select: " + select + "currentLevel: " + currentLevel);
        	// Two entries named Data Lifetime By Channel can sit at this level. With mode 3 the
        	// second one is wanted, so count skips one match; this is the same entry that
        	// enterList lists for mode 3.
        	if(select.equals("Data Lifetime By Channel") && config.getDataLifetimeModeValue() == 3)
        		count = 1;
        		
	    	for (int i = 0; i < configCount; i++){
	    		System.out.println("configOptions[" + i + "].level: " + configOptions[i].level);
	    		System.out.println("configOptions[" + i + "].name" + configOptions[i].name);
	    		if(configOptions[i].level == currentLevel && configOptions[i].name.equals(select)){
	    			if(count == 0){
	    				entryOption = i;
	    				break;
	    			}
	    			else
	    				count--;
	    		}
	    	}		    	
	    	System.out.println("the entryOption = " + entryOption);
	    	
	    	// If no entry matched the name, entryOption stays 0 and the first option is opened.
	    	pageEntryBackup[currentPage] = entryOption; 
	    	
	    	// The child right after the entry decides the page type. A CAMSEL, ALTSEL or LSTSEL
	    	// child, or one named Exception No., opens a page of rows built from its min to max
	    	// range, and the form waits until a row is picked.
	    	if(configOptions[entryOption+1].type.equals("CAMSEL")){
	    		underCameraList = true;
	    		theChoiced = -1;
	    		//add the camera item
	    		cameraList.clear();
	    		channelSelectMin = configOptions[entryOption+1].min;
	    		// One row per channel, labelled one-based: min 0 and max 3 give the rows CH 1 to
	    		// CH 4.
	    		for(long i = channelSelectMin; i <= configOptions[entryOption+1].max; i++){
	    			theListAdd(cameraListOpt, "CH " + (i+1), "CH " + (i+1), "");
	    		}
	    		
	    		setCurrentDisplay(cameraListOpt);
	    		
	    		return;
	    	}
	    	else if(configOptions[entryOption+1].type.equals("ALTSEL")){
	    		System.out.println("now we are going to alert list");
	    		underAlertList = true;
	    		theChoiced = -1;
	    		//add the item
	    		alertList.clear();
	    		for(long i = configOptions[entryOption+1].min; i <= configOptions[entryOption+1].max; i++){
	    			// Empty itemsArray slots produce no row.
	    			if(configOptions[entryOption+1].itemsArray[(int)i] != null)
	    				theListAdd(alertListOpt, "Set " + configOptions[entryOption+1].itemsArray[(int)i], "Set " + configOptions[entryOption+1].itemsArray[(int)i], "");
	    		}
	    		
	    		setCurrentDisplay(alertListOpt);
	    		
	    		return;
	    	}//LSTSEL
	    	else if(configOptions[entryOption+1].type.equals("LSTSEL")){
	    		underLstList = true;
	    		theChoiced = -1;
	    		//add the item
	    		lstList.clear();
	    		for(long i = configOptions[entryOption+1].min; i <= configOptions[entryOption+1].max; i++){
	    			if(configOptions[entryOption+1].itemsArray[(int)i] != null)
	    				theListAdd(lstListOpt, configOptions[entryOption+1].itemsArray[(int)i], configOptions[entryOption+1].itemsArray[(int)i], "");
	    		}
	    		
	    		setCurrentDisplay(lstListOpt);
	    		
	    		return;
	    	}
	    	else if(configOptions[entryOption+1].name.equals("Exception No.")){
	    		underPosExpList = true;
	    		theChoiced = -1;
	    		//add the item
	    		posExpList.clear();
	    		for(long i = configOptions[entryOption+1].min; i <= configOptions[entryOption+1].max; i++){
	    			if(configOptions[entryOption+1].itemsArray[(int)i] != null)
	    				theListAdd(posExpOpt, "Exception No." + configOptions[entryOption+1].itemsArray[(int)i], "Exception No." + configOptions[entryOption+1].itemsArray[(int)i], "");
	    		}
	    		setCurrentDisplay(posExpOpt);
	    		
	    		return;
	    	}
    	}
    	else{
    		//was under camera select (alert), now into the view setup
    		if(underCameraList){
    			// The marker replaces the entry index this depth would hold, so prevList knows to
    			// reopen the camera page.
    			pageEntryBackup[currentPage] = CameraList;
    			underCameraList = false;
    			//now set the choiced camera
    			theChoiced = (int)channelSelectMin + index;
    			// Per Camera Config values also differ by time of day, so a Day/Night/Weekend page
    			// comes next instead of the form.
    			if(configOptions[pageEntryBackup[currentPage-1]].name.equals("Per Camera Config")){
    				underTimeList = true;
    				theChoicedTime = -1;
    				//add the item
    				timeList.clear();
    				theListAdd(timeListOpt, "Day", "Day", "");
    				theListAdd(timeListOpt, "Night", "Night", "");
    				theListAdd(timeListOpt, "Weekend", "Weekend", "");
    				
    				setCurrentDisplay(timeListOpt);
    				
    				return;
    			}
    			else
    				setCurrentDisplay(theListOpt);
    		}    		
    		//was under alert select, now into the view setup
    		else if(underAlertList){
    			pageEntryBackup[currentPage] = AlertList;
    			underCameraList = false;
    			//now set the choiced alert list
    			theChoiced = index;
    			
    			setCurrentDisplay(theListOpt);
    		}
    		else if(underLstList){
    			pageEntryBackup[currentPage] = LstList;
    			underLstList = false;
    			//now set the choiced list
    			theChoiced = index;
    			
    			setCurrentDisplay(theListOpt);
    		}
    		else if(underPosExpList){
    			pageEntryBackup[currentPage] = PosExpList;
    			underPosExpList = false;
    			//now set the choiced list
    			theChoiced = index;
    			
    			setCurrentDisplay(theListOpt);
    		}
    		else{
    			// Only the time page is left for this branch.
    			pageEntryBackup[currentPage] = TimeList;
    			//now set the choiced time list
    			theChoicedTime = index;
    			underTimeList = false;
    		}
    		
    		// After the time page, the owning entry is two slots back, with the camera marker in
    		// between; for the other selectors it is one slot back. The entry's first child, which
    		// is the selector itself, is then passed to enterList.
    		if(pageEntryBackup[currentPage] == TimeList)
    		{
    			currentLevel = configOptions[pageEntryBackup[currentPage-2]].level;
    			entryOption = pageEntryBackup[currentPage-2]+ 1;
    		}    			
    		else
    		{
    			currentLevel = configOptions[pageEntryBackup[currentPage-1]].level;
    			entryOption = pageEntryBackup[currentPage-1] + 1;
    		}
    		
    	}
    	
    	enterList(entryOption);
    	
    	return;
    }
    
    /**
     * Given an entry whose group starts at entryOption+1, decides between a deeper list and the
     * edit form. For example, an entry at level 1 has children at level 2: if any of those
     * children has a level-3 entry under it before the group ends, the level-2 siblings become a
     * list; otherwise they become form fields.
     */
    private void enterList(int entryOption){
    	boolean furtherList = false;
    	
    	System.out.println("display the list, the entryOption location = " + entryOption);
    	System.out.println("the entry option name is: " + configOptions[entryOption].name);

    	//check if we have next list or not
    	if(configOptions[entryOption+1].level > currentLevel)
    		furtherList = true;
    	
    	// furtherList is first true only when the first child is deeper than currentLevel. The
    	// scan then keeps it true only if some later entry in the sibling group goes deeper still;
    	// reaching a smaller level ends the group.
    	if(furtherList){
    		//start build new list
        	currentLevel = configOptions[entryOption+1].level;
        	//check if there are deeper entries which lead us to new lists
    		furtherList = false;
    		for(int i=entryOption+2; i < configCount; i++){
    			if(configOptions[i].level > currentLevel){
    				furtherList = true;
    				break;
    			}
    			else if(configOptions[i].level < currentLevel)
    				break;
    		}
    	}
    	
    	if(furtherList){ 		
    		//further list exists, create the list
    		System.out.println("there is an further list, display the list!");
        	theList.clear();
        	
        	// Data Lifetime Setup lists the first child, then only the later siblings that fit the
        	// mode from getDataLifetimeModeValue. Mode 0 keeps the first of those siblings and
        	// mode 1 the second, because count grows by one per sibling. Mode 2 keeps the first
        	// Data Lifetime By Channel. Mode 3 keeps the weekend start and end entries and the
        	// second Data Lifetime By Channel, since value - count equals 2 only when count is 1.
        	if(configOptions[entryOption].name.startsWith("Data Lifetime Setup")){
        		int value = config.getDataLifetimeModeValue();
        		int count = 0;
        	    theListAdd(theListOpt, configOptions[entryOption+1].name, configOptions[entryOption+1].name, "");
            	for(int i=entryOption+2; i<configCount; i++){
            		if(configOptions[i].level == currentLevel){  //same level
            			switch (value){
            			case 0:	
            			case 1:
            				if(count == value)
            					theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            				count++;
            				break;
            			case 2:
            				if(configOptions[i].name.equals("Data Lifetime By Channel")){
            					if(value - count == 2)
            						theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            					count++;
            				}
            				break;
            			case 3:
            				if(configOptions[i].name.equals("DLT Weekend Start") || configOptions[i].name.equals("DLT Weekend End"))
            					theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            				
            				if(configOptions[i].name.equals("Data Lifetime By Channel")){
            					if(value - count == 2)
            						theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            					count++;
            				}
            				break;
    					default:
    						System.out.println("preset config value is " + value + ", skipped " + configOptions[i].name);
    						break;
            			}   
            		}
            		else if(configOptions[i].level < currentLevel)
            			break;   		
            	}
        	}    		
        	else if(configOptions[entryOption].name.startsWith("Record Setup")){
        		for(int i=entryOption+1; i<configCount; i++){
            		if(configOptions[i].level == currentLevel){  //same level
            			
            			if(configOptions[i].name.equals("Per Camera Config")){
            				if(config.getPresetConfigValue() == 0)
            					theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            			}       			   
            			else if(!configOptions[i].name.equals("ezRecord Setup") &&
            					!configOptions[i].name.equals("QuickRecord Setup") &&
            					!configOptions[i].name.equals("Quick Record Setup"))
            				theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");        				
            			else{
            				if(config.getPresetConfigValue() == 5)
            					theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");            				
            			}            				           				
            		}
            		else if(configOptions[i].level < currentLevel)
            			break;
            	}      		
        	}
        	else{   		      		
            	// Other entries always list the first child. Later siblings of type CALLBACK, DOIT
            	// or NONE are left out unless displayUnknowOption is set.
            	theListAdd(theListOpt, configOptions[entryOption+1].name, configOptions[entryOption+1].name, "");  
            	System.out.println("append " + configOptions[entryOption+1].name);
            	
            	for(int i=entryOption+2; i<configCount; i++){
            		if(configOptions[i].level == currentLevel){  //same level

            			if(displayUnknowOption)
            				theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            			else if(!configOptions[i].type.equals("CALLBACK") && !configOptions[i].type.equals("DOIT")&& !configOptions[i].type.equals("NONE"))
            				theListAdd(theListOpt, configOptions[i].name, configOptions[i].name, "");
            			else
            				System.out.println("skip " + configOptions[i].name);
            		}
            		else if(configOptions[i].level < currentLevel){
            			break; //no more small level
            		}
            	}
        	}    		
    		
	    	setCurrentDisplay(theListOpt);
	    	
	    	underAlertList = false;
    	}
    	else{
    		//there has only one choice under current list
    		underSetup = true;
    		
    		// The form and optionIndexList are emptied together, so they stay in step for doSetup.
    		setupFormDeleteAll();
    		    		
    		// A selector entry is followed by the fields that apply to the picked row, so every
    		// later sibling at the same level becomes a form field until the group ends.
    		if(configOptions[entryOption].type.equals("CAMSEL") || configOptions[entryOption].type.equals("ALTSEL") || configOptions[entryOption].type.equals("LSTSEL") || configOptions[entryOption].name.equals("Exception No.")){
    			boolean bEnableConfirm = false;
    			
    			for(int i=entryOption+1; i<configCount; i++){
            		if(configOptions[i].level == currentLevel){  //same level
            			buildOptionItem(configOptions[i], i);
            			
            			if(configOptions[i].enable == 1)
            				bEnableConfirm = true;
            			
            		}
            		else{
            			break; //no more same level
            		}
            	}
    			
    			// The submit button appears only if at least one of the built options is enabled.
    			if(bEnableConfirm)
    				confirmBtn.setVisibility(View.VISIBLE);
    			
    		}
    		else  
    		{
    			// The entry's children are one level deeper but have no children of their own, so
    			// all of them become fields.
    			if(currentLevel > configOptions[entryOption].level){   //entry is en empty level
    				boolean bEnableConfirm = false;
    				
	    			for(int i=entryOption+1; i<configCount; i++){
	            		if(configOptions[i].level == currentLevel){  //same level
	            			buildOptionItem(configOptions[i], i);
	            			
	            			if(configOptions[i].enable == 1)
	            				bEnableConfirm = true;
	            			
	            		}
	            		else{
	            			break; //no more same level
	            		}
	            	}
	    			
	    			if(bEnableConfirm)
	    				confirmBtn.setVisibility(View.VISIBLE);
    			}
    			else{
		    		// An entry with no children is edited on its own.
		    		buildOptionItem(configOptions[entryOption], entryOption);
    			
	    			if(configOptions[entryOption].enable == 1)
	    				confirmBtn.setVisibility(View.VISIBLE);
    			}
	    			
    		}   	    		
    		
	    	setCurrentDisplay(setupformOpt);  	
    	}
    }
    
    /**
     * For most types it adds the title to setupForm itself and returns the value widget for the
     * caller to add, or null when nothing is shown. Enabled options get editable widgets, disabled
     * ones read-only views. For multi-valued options the value is picked with the same
     * theChoiced*3 + theChoicedTime index that doSetup uses.
     */
    private View buildSingleItem(ConfigOption option){
    	View theItem = null;
    	String str = "";
    	String between = "";
    		
    	if(option.type.equals("CALLBACK") || option.type.equals("DOIT")){ 
			if(displayUnknowOption){
				theItem = new TextView(this);
				((TextView)theItem).setText("don't support on mobile");
				((TextView)theItem).setTag(textView);
				((TextView)theItem).setTextSize(20);
			}			
		}
		else if(option.type.equals("NONE")){
			// nothing to display
		}
		else
		{
	    	// A value of (null) or a blank value means the option has nothing to show.
	    	str = option.value.trim();
	    	if(str.equals("(null)") || str.equals("")){ 
	    		if(displayUnknowOption){
					theItem = new TextView(this);
					((TextView)theItem).setText("don't support on mobile");
					((TextView)theItem).setTag(textView);
					((TextView)theItem).setTextSize(20);
				}	
	    	}
	    	else
	    	{	    		
	    		// For example, with theChoiced 2 and theChoicedTime 1 the value is valueArray[7].
	    		// With only a camera or list choice it is valueArray[theChoiced], and with no
	    		// choice it is the first entry.
	    		if(option.valueArray.length > 1){
	    			if(theChoicedTime != -1){
	    				str = option.valueArray[theChoiced*3 + theChoicedTime];
	    			}
	    			else if(theChoiced != -1){     			
		    			str = option.valueArray[theChoiced];
	    			}
	    			else{
	    				str = option.valueArray[0];
	    			}
	    		}
	    		else{
	    			str = option.valueArray[0];
	    		}
	    		     		
	    		if(option.enable == 1){   
	    	        // TEXT values are shown but never editable, even when the option is enabled.
	    	        if(option.type.equals("TEXT")){
	    	        	buildTitle(option.name); 
	    	        	    	        	
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    			else if(option.type.equals("VIRTKB")){
	    				// The name match includes a trailing space.
	    				if(option.name.equals("Password ")){
	    					buildTitle(option.name); 
	    					
		    				theItem = new EditText(this);
		    				((EditText)theItem).setMaxLines(1);
		    				((EditText)theItem).setTag(editText);
		    				((EditText)theItem).setText(str);
		    				((EditText)theItem).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);    					
	    				}
	    				else{
	    					buildTitle(option.name); 
	    					
		    				theItem = new EditText(this);
		    				((EditText)theItem).setMaxLines(1);
		    				((EditText)theItem).setTag(editText);
		    				((EditText)theItem).setText(str);
		    				((EditText)theItem).setSingleLine();
	    				}    				
	    			}
	    			else if(option.type.equals("INT")){
	    				//construct item name String min-max
	    				between = "";
	    				// The range goes into the title, for example Name(0-100); the typed value
	    				// is checked against it only in doSetup.
	    				between = between + option.min + "-" + option.max;
	    				int length = (Long.toString(option.max)).length();
	    				int tempLength = (Long.toString(option.min)).length();
	    				if(tempLength > length)
	    					length = tempLength;
	    				
	    				buildTitle(option.name+ "(" + between + ")"); 
	    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setText(str);
	    				
	    				// These four picture settings use a text keyboard; every other INT uses
	    				// the numeric keyboard.
	    				if(option.name.equals("Brightness") || option.name.equals("Hue") || 
	    						option.name.equals("Saturation") || option.name.equals("Contrast")){ 
	    					((EditText)theItem).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    				}
	    				else
	    					((EditText)theItem).setInputType(InputType.TYPE_CLASS_NUMBER);
	    			}
	    			else if(option.type.equals("STR")){
	    				int i = 0;
	    				
	    				buildTitle(option.name); 
	    				
	    				// Spinner items come from the itemsArray slots 0 to max that hold text.
	    				// The stored value is an item index and is used as the initial selection.
	    				theItem = new Spinner(this);
	    				theItem.setTag(spinner);
	    				ArrayList<String> tempList = new ArrayList<String>();
	    				float thepps = 0;
	    				float sumpps = 0;
	    				float maxpps = 0;
	    				// For Normal PPS under a camera and time choice, only rates that keep the
	    				// chip's total within its limit are offered. Example: with a chip total of
	    				// 100, this camera's current rate 25 and a limit of 120, a choice of 30
	    				// gives 105 and is kept, while 50 gives 125 and is dropped.
	    				if(theChoicedTime != -1 && (option.name.equals("Normal PPS"))){  //per camera configi item
	    					int theChip = DVRConfig.getChipOfChannel(theChoiced+1, loginData.getModelID(), loginData.getChannelNum());
	    					sumpps = config.getCurrentPPSofChipByTime(theChip, theChoicedTime);
	    					maxpps = config.getMaxPPSPerChip();
	    					if(option.itemsArray[Integer.parseInt(str)] != null)
	    						thepps = Float.parseFloat(option.itemsArray[Integer.parseInt(str)]);
	    					for(i=0;i < (int)(option.max + 1);i++){
	    						if(option.itemsArray[i] != null){
	    							if(sumpps - thepps + Float.parseFloat(option.itemsArray[i]) <= maxpps)
	    								tempList.add(option.itemsArray[i]);
	    						}
	    					}
	    					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
	    					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    					
	    					((Spinner)theItem).setAdapter(adapter);
	    					((Spinner)theItem).setSelection(Integer.parseInt(str));
	    				}
	    				else{   //all except normal pps
		    				for(i=0;i < (int)(option.max + 1);i++){
		    					if(option.itemsArray[i] != null)
		    						tempList.add(option.itemsArray[i]);
		    				}
		    				
		    				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
		    				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		    				((Spinner)theItem).setAdapter(adapter);
		    				((Spinner)theItem).setSelection(Integer.parseInt(str));
	    				}
	    			}  
	    			else if(option.type.equals("ONOFF") || option.type.equals("YESNO")){
	    				int i = 0;
	    				
	    				buildTitle(option.name); 
	    				
	    				theItem = new Spinner(this);
	    				theItem.setTag(spinner);
	    				ArrayList<String> tempList = new ArrayList<String>();
	 
	    				for(i=0;i < (int)(option.max + 1);i++){
	    					if(option.itemsArray[i] != null)
	    						tempList.add(option.itemsArray[i]);
	    				}
	    				
	    				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
	    				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    				((Spinner)theItem).setAdapter(adapter);
	    				((Spinner)theItem).setSelection(Integer.parseInt(str));
	    			}
	    			else if(option.type.equals("HOUR_MIN")|| option.type.equals("TIMEONLY")){	    			
	    				buildTitle(option.name);   				
	    				
	    				theItem = new TimePicker(this); 
	    				// The value is in seconds and is read in UTC, so 30600 shows as 08:30.
	    				// This matches doSetup's hour*3600 + min*60.
	    				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    				cal.setTimeInMillis(Long.parseLong(str)*1000);
	    				
	    				theItem.setTag(timeEdit);
	    				((TimePicker)theItem).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	    				((TimePicker)theItem).setCurrentMinute(cal.get(Calendar.MINUTE));
	    				((TimePicker)theItem).requestFocusFromTouch();
	    			}
	    			else if(option.type.equals("DATEONLY")){	    				
	    				buildTitle(option.name); 
	    				    				
	    				DatePicker tp = new DatePicker(this);    				
	    				theItem = tp;
	    				theItem.setTag(dateEdit);
	    				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    				// DATEONLY values are seconds since the epoch, read in UTC.
	    				cal.setTimeInMillis(Long.parseLong(str)*1000);
	    				    				
	    				tp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	    			}
	    			else{ 
	    				buildTitle(option.name);
	    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    		}   		
	    		else{
	    			// Disabled options: each type becomes a read-only view of its current value.
	    			if(option.type.equals("TEXT")){
	    				buildTitle(option.name); 
	    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    			else if(option.type.equals("VIRTKB")){
	    				if(option.name.equals("Password ")){
	    					buildTitle(option.name); 
	    					
		    				theItem = new EditText(this);
		    				((EditText)theItem).setMaxLines(1);
		    				((EditText)theItem).setTag(editText);
		    				((EditText)theItem).setText(str);
		    				((EditText)theItem).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);    					
	    				}
	    				else{
	    					buildTitle(option.name); 
	    					
		    				theItem = new EditText(this);
		    				((EditText)theItem).setTag(editText);
		    				((EditText)theItem).setMaxLines(1);
		    				((EditText)theItem).setText(str);
		    				((EditText)theItem).setEnabled(false);
		    				((EditText)theItem).setFocusable(false);
	    				}  				
	    			}
	    			else if(option.type.equals("INT")){
	    				//construct item name String min-max
	    				between = "";
	    				between = between + option.min + "-" + option.max;
	    				int length = (Long.toString(option.max)).length();
	    				int tempLength = (Long.toString(option.min)).length();
	    				if(tempLength > length)
	    					length = tempLength;
	    				
	    				buildTitle(option.name+ "(" + between + ")"); 
	    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    			else if( option.type.equals("STR") || option.type.equals("ONOFF")|| option.type.equals("YESNO")){
	    				int i = 0;
	    				
	    				buildTitle(option.name); 
	    				
	    				theItem = new Spinner(this);
	    				theItem.setTag(spinner);
	    				ArrayList<String> tempList = new ArrayList<String>();
	 
	    				for(i=0;i < (int)(option.max + 1);i++){
	    					// Only the current item is added, so the spinner shows just that
	    					// value.
	    					if(option.itemsArray[i] != null)
	    						if(i == Integer.parseInt(str))
	    							tempList.add(option.itemsArray[i]);
	    				}
	    				
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						((Spinner)theItem).setAdapter(adapter);
	    			}
	    			else if(option.type.equals("HOUR_MIN")|| option.type.equals("TIMEONLY")){	    				
	    				// The seconds are formatted in UTC as HH:mm:ss, so 30600 gives 08:30:00.
	    				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    				cal.setTimeInMillis(Long.parseLong(str)*1000);
	    				SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	    				postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
    					str = postFormater.format(cal.getTime());
    					
	    				buildTitle(option.name); 
	    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    			else if(option.type.equals("DATEONLY")){
	    				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    				cal.setTimeInMillis(Long.parseLong(str)*1000);
	    				SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	    				postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
    					str = postFormater.format(cal.getTime());
    					
	    				buildTitle(option.name); 
	    				    				
	    				theItem = new EditText(this);
	    				((EditText)theItem).setTag(editText);
	    				((EditText)theItem).setMaxLines(1);
	    				((EditText)theItem).setText(str);
	    				((EditText)theItem).setEnabled(false);
	    				((EditText)theItem).setFocusable(false);
	    			}
	    			else{
	    				// Any other disabled type is folded into the title text, and no value
	    				// widget is returned.
	    				buildTitle(option.name + "\n" + str); 	    				
	    				optionIndexList.add(configCount);	// the title alone holds no value
	    			}
	    		}	    		
	    		   	
	    	}	
		}    	
    	
    	return theItem;
    }
    
    /**
     * Titles carry the textView tag, which doSetup uses to skip them. Every caller adds a matching
     * optionIndexList entry for each title.
     */
    public void buildTitle(String title){
    	//add item
	    TextView configTitle = new TextView(this);
	    configTitle.setTag(textView);
	    configTitle.setTextSize(20);
	    configTitle.setText(title);

	    setupForm.addView(configTitle);
    }
    
    /**
     * Each child it adds to setupForm gets one optionIndexList entry carrying optionIndex, so
     * doSetup can find the option from a child's position. DST and WEEKTIME build several widgets
     * here; every other type goes through buildSingleItem.
     */
    private void buildOptionItem(ConfigOption option, int optionIndex){
    	if(option.type.equals("DST")){
    		// DSTTime splits the stored value into month, week, weekday and time of day. The form
    		// shows these as three number fields and a time picker, each after its own title, with
    		// the option's title first: nine children in all.
    		long dstValue = Long.parseLong(option.valueArray[0]);
    		DSTTime dstTime = new DSTTime(dstValue);
    			
    		buildTitle(option.name + " : ");
    		
	    	optionIndexList.add(optionIndex);
	    	buildTitle("Month(1-12)");
	    	optionIndexList.add(optionIndex);
    		EditText tx = new EditText(this);
	    		
    		tx.setTag(editText);
    		tx.setText(dstTime.getMonth() +"");
    		tx.setInputType(InputType.TYPE_CLASS_NUMBER);
    		
    		setupForm.addView(tx);
    		
    		optionIndexList.add(optionIndex);
    		buildTitle("Week(1-5)");
    		optionIndexList.add(optionIndex);
    		EditText tx1 = new EditText(this);
	    		
    		tx1.setTag(editText);
    		tx1.setText(dstTime.getWeek() +"");
    		tx1.setInputType(InputType.TYPE_CLASS_NUMBER);
    		
    		setupForm.addView(tx1);

    		optionIndexList.add(optionIndex);
    		buildTitle("day(Sun=0, Mon=1, etc.)");
    		optionIndexList.add(optionIndex);
    		EditText tx2 = new EditText(this);
		    		
    		tx2.setTag(editText);
    		tx2.setText(dstTime.getWday() +"");
    		tx2.setInputType(InputType.TYPE_CLASS_NUMBER);	    		
    		
    		setupForm.addView(tx2); 	
    		
    		optionIndexList.add(optionIndex);
    		buildTitle("hour:min");
    		optionIndexList.add(optionIndex);
    		TimePicker hourMin = new TimePicker(this);
   		
    		hourMin.setTag(timeEdit);
    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		// getHourMin is in seconds, and the UTC calendar turns it into an hour and a minute.
    		cal.setTimeInMillis(dstTime.getHourMin()*1000L);
    		hourMin.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
    		hourMin.setCurrentMinute(cal.get(Calendar.MINUTE));
    		
    		setupForm.addView(hourMin);
    		
    		optionIndexList.add(optionIndex);
     		
    	}
    	else if(option.type.equals("WEEKTIME")){
    		// WEEKTIME counts seconds from the start of a week: whole days give the day index and
    		// the remainder gives the time of day. For example, 90000 is day 1 at 3600 seconds,
    		// which is 01:00.
    		long theTime = Long.parseLong(option.valueArray[0]);    		
    		int dayOfWeek = (int)(theTime / 24 / 3600);
    		String str = "";
    		
    		//build the week time option item
    		String[] shorten= {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
    		ArrayList<String> tempList = new ArrayList<String>();
    		// Day index 0 maps to spinner position 3 (Thu) in the Monday-first list, so day 1
    		// shows as Fri; doSetup reverses this shift.
    		dayOfWeek = (dayOfWeek + 3) % 7;
    		
    		buildTitle(option.name);  		
    		
    		View theItem = new Spinner(this);
    		theItem.setTag(spinner);
    		    		    		
			if(option.enable == 1){			
				int j = 0;
				for(j=0;j < 7;j++)
						tempList.add(shorten[j]);
				System.out.println("setselection dayOfWeek" + dayOfWeek);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				((Spinner)theItem).setAdapter(adapter);
				((Spinner)theItem).setSelection(dayOfWeek);			
			}
			else{
				tempList.add(shorten[dayOfWeek]);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				((Spinner)theItem).setAdapter(adapter);
				((Spinner)theItem).setSelection(0);
			}
    		    		
    		// Three entries in all: one for the title added above, one for the spinner added next,
    		// and one for the time widget added below.
    		optionIndexList.add(optionIndex);    		
    		setupForm.addView(theItem);
    		
    		optionIndexList.add(optionIndex);
    		
    		int timeOfDay = (int)(theTime % (24 * 3600));
    		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		// timeOfDay * 1000 is an int product; it is at most 86399000, which fits in an int.
    		cal.setTimeInMillis(timeOfDay * 1000);
    		
    		if(option.enable == 1){
   		
	    		System.out.println("add item 2\n");
	    		View theItem2 = new TimePicker(this);
	    		theItem2.setTag(timeEdit);
		
				((TimePicker)theItem2).setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				((TimePicker)theItem2).setCurrentMinute(cal.get(Calendar.MINUTE));

				setupForm.addView(theItem2); 
				
				optionIndexList.add(optionIndex);
    		}
    		else{
	    		SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	    		postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
    			str = postFormater.format(cal.getTime());
	    		
    			View theItem4 = new EditText(this);
    			((EditText)theItem4).setMaxLines(1);
				((EditText)theItem4).setTag(editText);
				((EditText)theItem4).setText(str);
				((EditText)theItem4).setEnabled(false);
				((EditText)theItem4).setFocusable(false);
			
				setupForm.addView(theItem4);
				
				optionIndexList.add(optionIndex);
    		}
    		    		
    	}
    	else{
    		// Two entries: one for the title that buildSingleItem added and one for the widget
    		// itself. When the result is null, buildSingleItem has already recorded any title it
    		// added.
    		View item = buildSingleItem(option);
    		
    		if(item != null){
    			optionIndexList.add(optionIndex);
    			optionIndexList.add(optionIndex);
    			setupForm.addView(item);
    		}
    	} 

    	return;
    }
    
    /**
     * Undoes one nextList step using the slot for the current depth. A selector marker shows that
     * selector page again. Otherwise the page at the lower depth is rebuilt from its slot:
     * BeginList rebuilds the top list, a selector marker reopens its owner's group, and an entry
     * index reopens that entry.
     */
    private void prevList(){
    	
    	// Leaving a form that was opened after the time page: the Day/Night/Weekend page shows
    	// again and the time choice is cleared.
    	if(pageEntryBackup[currentPage] == TimeList){
    		//back to the time list
    		theChoicedTime = -1;
    		setCurrentDisplay(timeListOpt);
    		underTimeList = true;
    		currentPage--;  		
    	}
    	else if(pageEntryBackup[currentPage] == CameraList || pageEntryBackup[currentPage] == AlertList || pageEntryBackup[currentPage] == LstList || pageEntryBackup[currentPage] == PosExpList){   		
    		//back to choices under current camera list
    		theChoiced = 0;  
    		if(pageEntryBackup[currentPage] == CameraList){
    			setCurrentDisplay(cameraListOpt);
    			underCameraList = true;
    			if(underTimeList)
    				underTimeList = false;
    		}
    		else if(pageEntryBackup[currentPage] == AlertList){
    			setCurrentDisplay(alertListOpt);
    			underAlertList = true;
    		}
    		else if(pageEntryBackup[currentPage] == LstList){
    			setCurrentDisplay(lstListOpt);
    			underLstList = true;
    		}  
    		else if(pageEntryBackup[currentPage] == PosExpList){
    			setCurrentDisplay(posExpOpt);
    			underPosExpList = true;
    		}
    		currentPage--;    		
    	}
    	else{
    		if(underTimeList){
	        	underTimeList = false;
	        	
	        	underCameraList = true;	        		
	        	setCurrentDisplay(cameraListOpt);
			}
			else if(underCameraList){
	        	underCameraList = false;
	        	setCurrentDisplay(theListOpt);
			}
			else if(underAlertList){
				underAlertList = false;
				setCurrentDisplay(theListOpt);
			}
			else if(underLstList){
				underLstList = false;
				setCurrentDisplay(theListOpt);
			}
			else if(underPosExpList){
				underPosExpList = false;
				setCurrentDisplay(theListOpt);
			}
	        else if(underSetup){
	        	underSetup = false;  
	        	//now display the last list
	        	if(pageEntryBackup[currentPage] == TimeList)
	    			setCurrentDisplay(timeListOpt);
	    		else
	    			setCurrentDisplay(theListOpt);
	        }  		
	    	
	    	// The slot read next belongs to the page below the one being left, and its kind
	    	// decides how that page is rebuilt. The display set above is replaced by that rebuild.
	    	currentPage--;
	    	
	    	if(pageEntryBackup[currentPage] == BeginList){
	    		beginList();
	        	setCurrentDisplay(theListOpt); 
	    	}
	    	else if(pageEntryBackup[currentPage] == CameraList || pageEntryBackup[currentPage] == AlertList || pageEntryBackup[currentPage] == LstList || pageEntryBackup[currentPage] == PosExpList){
				// A selector marker sits right after the slot of its owning entry, so the owner's
				// level is restored and enterList opens the selector's group.
				currentLevel = configOptions[pageEntryBackup[currentPage-1]].level;
				enterList(pageEntryBackup[currentPage-1] + 1);
	    	}
	    	else{
				currentLevel = configOptions[pageEntryBackup[currentPage]].level;
				enterList(pageEntryBackup[currentPage]);
	    	}
    	}
    }

    
    /**
     * Do setup, send changed parameters to DVR for setting.
     * Compare the form values with the current values,
     * construct the command line, and then call http command.
     */   
    private void doSetup() {
    	// Walks setupForm's children in order, pairs each with its option through optionIndexList,
    	// and appends name=value& for every changed value, for example Brightness=5&. Any invalid
    	// input shows a dialog and stops without sending anything.
    	String setupStr="";
    	boolean setupChange=false;
    	Spinner sPinner=null;
    	EditText editText=null;
    	DatePicker datePicker=null;
    	TimePicker timePicker=null;
    	long temp_time = 0L;
    	
    	long theTime = 0L;
    	boolean doTimeRecordChecking = false;
    	long dayTimeStart = 0L;
    	long dayTimeEnd = 0L;
    	long nightTimeStart = 0L;
    	long nightTimeEnd = 0L;
    	int optionIndex = 0;
    	
    	System.out.println("there are " + setupForm.getChildCount() + " items for setting");
    	
    	for(int i=0 ; i < setupForm.getChildCount() ; i++){ 
    		System.out.println("item index in setup form is = " + i + ", config option index = " + optionIndex);
    		View item = setupForm.getChildAt(i);
    		
    		// Titles carry the textView tag. Every other child has a matching optionIndexList
    		// entry at the same position.
    		if(item.getTag().equals(textView)){  //title
    			System.out.println("Child at " + i + " is TextView");
    			continue;
    		}
    		
    		optionIndex =  optionIndexList.get(i);
    		
    		// configCount marks a title-only entry, as buildSingleItem records. An option with an
    		// empty type has nothing to send.
    		if(optionIndex == configCount || configOptions[optionIndex].type.equals("")) //no config, skip
    			continue;
    		int realChoiced;
    		String realName;
    		
    		// Multi-valued options are sent with an index suffix: camera row 2 with Night (1)
    		// gives Name_x[7], from 2*3+1. Spaces in names become underscores.
    		if(configOptions[optionIndex].valueArray.length > 1){
    			if(theChoicedTime != -1)
    				realChoiced = theChoiced*3 + theChoicedTime;
    			else if(theChoiced != -1)
    				realChoiced = theChoiced;
    			else
    				realChoiced = 0; //default related to value[0]
    			
        		realName = configOptions[optionIndex].name.replace(' ', '_') + "["+realChoiced+"]";
    		}
    		else{
    			realChoiced = 0;
    			realName = configOptions[optionIndex].name.replace(' ', '_');
    		}
    		
    		// Each widget is compared against the stored value at this same index.
    		String truelyValue = configOptions[optionIndex].valueArray[realChoiced];
    		  		    		
    		//found items
    		if(configOptions[optionIndex].type.equals("VIRTKB")){
    			if(configOptions[optionIndex].enable == 1){   				
	    			editText=(EditText)item;
	    			// check values changed or not
	    			String str = editText.getText().toString();
	    			// Nothing is sent unless the text differs from the stored value.
	    			if(!str.equals(truelyValue)){ 	
	    				//we gonna check the modification to fit the rule first
	    	    		if(allowEmptySpace == false){
	    	    			int index = str.indexOf(" ");
	    	    			if(index != -1){
	    	    				updateErrorMsg = "The value input can't have any empty space";
	    	    				alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    				return;  //if the result does not meet requirements, break out
	    	    			}
	    	    		}
	    	    		
	    	    		if(str.equals("")){
	    	    			updateErrorMsg = "Currently we don't support clear, please do it on local";
	    	    			alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    			return;  //if the result does not meet requirements, break out
	    	    		}
	    	    		
	    	    		// Accepted characters are digits, letters, _ - # @ . ! and, when
	    	    		// allowEmptySpace is true, a space. Any other character stops the submit.
	    	    		if(configOptions[optionIndex].type.equals("VIRTKB")){
	    	    			for(int j=0; j< str.length(); j++){
	    	    				char t = str.charAt(j);
	    	    				if((!allowEmptySpace || t != ' ') &&
	    	    						(t != '_' && t != '-' && t != '#' && t != '@' && t != '.'&& t != '!') && (t < '0' || t > 'z' || (t < 'a' && t > 'Z') || (t <'@' && t > '9'))) 
	    	    				{
	    	    					updateErrorMsg = "We only accept character between 0 to 9, a to z, A to Z and special characters like '_', '-', '#', '@', '.', '!'";
	    	    					alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    					return;  //if the result does not meet requirements, break out
	    	    				}
	    	    			}
	    	    		}
	    	    		
	    	    		// Each space becomes %20, so my cam becomes my%20cam.
	    	    		if(allowEmptySpace){   //encode empty space
		    	    		int index = str.indexOf(" ");
		    	    		while(index != -1){
		    	    			str = str.substring(0, index) + "%20" + str.substring(index + 1, str.length());
		    	    			index = str.indexOf(" ");
		    	    		} 
	    	    		}
	    	    		
	    				setupStr += realName + "=" + str + "&"; 
	    				setupChange = true;   
	    			}   		   			
    			}
    		}
    		else if(configOptions[optionIndex].type.equals("INT")){
    			if(configOptions[optionIndex].enable == 1){
	    			editText=(EditText)item;
	    			// check values changed or not
	    			String str = editText.getText().toString();
	    			int num;
	    			  			
	    			// Example: with a range of 0-100, the input 150 is refused, and the input 100
	    			// is sent as Name=100&.
	    			if(!str.equals(truelyValue)){
	    	    		int index = str.indexOf(" ");
	    	    		if(index != -1){
	    	    			updateErrorMsg = "The value input can't have any empty space";
	    	    			alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    			return;  //if the result does not meet requirements, break out
	    	    		}
	    	    		
	    	    		if(str.equals("")){
	    	    			updateErrorMsg = "Currently we don't support clearing, please do it on local";
	    	    			alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    			return;  //if the result does not meet requirements, break out
	    	    		}	  
	    	    		
	    	    		// Text that is not a whole number within int range is refused like an
	    	    		// out-of-range one.
	    	    		try{
	    	    			num = Integer.parseInt(str);
	    	    		}
	    	    		catch(NumberFormatException e){
	    	    			updateErrorMsg = "the input for " + configOptions[optionIndex].name + " = " + str + " is not a whole number";
	    	    			alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    			return;  //if the result does not meet requirements, break out
	    	    		}
	    	    		// Both bounds are inclusive.
	    	    		if(num > configOptions[optionIndex].max || num < configOptions[optionIndex].min){
	    	    			updateErrorMsg = "the input for " + configOptions[optionIndex].name + " = " + num + " is out of range";
	    	    			alertDialogWithoutFinish("config setup", updateErrorMsg);
	    	    			return;  //if the result does not meet requirements, break out	    	    		
	    	    		}
	    	    		
	    				setupStr += realName + "=" + num + "&"; 
	    				setupChange = true;   
	    			}	    	
    			}
    		}
    		else if(configOptions[optionIndex].type.equals("STR") || configOptions[optionIndex].type.equals("ONOFF")
    				|| configOptions[optionIndex].type.equals("YESNO")){
    			if(configOptions[optionIndex].enable == 1){   				
    				sPinner=(Spinner)item;
	    			// check values changed or not
    				int index=sPinner.getSelectedItemPosition();
	    			// The spinner position is what gets sent, while the change test compares the
	    			// shown text with the text of the stored item.
	    			String str = sPinner.getSelectedItem().toString();  	
	    			System.out.println("str=" + str + ", index=" + index + ", Integer.parseInt(optionStr)=" + Integer.parseInt(truelyValue));
	    			if(configOptions[optionIndex].itemsArray[Integer.parseInt(truelyValue)] != null && !str.equals(configOptions[optionIndex].itemsArray[Integer.parseInt(truelyValue)])){
	    				setupStr += realName + "=" + index + "&"; 
	    				setupChange = true;
	    			}
    			}
    		}
    		else if(configOptions[optionIndex].type.equals("DATEONLY")){
    			if(configOptions[optionIndex].enable == 1){ 
    				try{
    					datePicker=(DatePicker)item;
	    				 	    			
		    			// The picked date on the stored time of day, in seconds like the stored value.
		    			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		    			// Starts from the stored time, so only the date changes and the time of
		    			// day is kept.
		    			cal.setTimeInMillis(Long.parseLong(truelyValue)*1000);
		    			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		    			theTime = cal.getTimeInMillis()/1000;
		    			
		    			System.out.println(configOptions[optionIndex].name + " is " + theTime);
    				}
	    			catch(ClassCastException E){
	    				continue;
	    			}
	    			
	    			if(theTime == Long.parseLong(truelyValue)){
	    				System.out.println("no changed on " + configOptions[optionIndex].name + ", " + configOptions[optionIndex].type + " type item");
	    			}
	    			else{
	    				System.out.println("we have passed the checking for " + configOptions[optionIndex].name + 
	    						", " + configOptions[optionIndex].type + " type item");
	    				setupStr += realName + "=" + theTime + "&";
	    				setupChange = true;
	    			}
    			}
    		}
    		else if(configOptions[optionIndex].type.equals("HOUR_MIN") || configOptions[optionIndex].type.equals("TIMEONLY")){
				if(configOptions[optionIndex].enable == 1){ 
    				try{
    					Date theDate=new Date();
   						timePicker=(TimePicker)item;
		    			// check values changed or not	    			
		    			System.out.println("========"+timePicker.getCurrentHour());
		    			System.out.println("========"+timePicker.getCurrentMinute());
		    			// Milliseconds of the picked time: 8:30 gives 30600000, which becomes
		    			// 30600 seconds below.
		    			temp_time = (timePicker.getCurrentHour().intValue() * 3600 + timePicker.getCurrentMinute().intValue() * 60) * 1000;
		    			theDate.setTime(temp_time);

		    			if(theDate!=null){
		    				theTime = theDate.getTime()/1000;//change to be Seconds based
		    			}
		    			System.out.println(configOptions[optionIndex].name + " is " + theTime);
		    			// The four day and night bounds are collected for the overlap check that
		    			// runs after the loop.
		    			if(configOptions[optionIndex].name.equals("Day Time Start")){
		    				dayTimeStart = theTime;
		    				doTimeRecordChecking = true;
		    			}
		    			else if(configOptions[optionIndex].name.equals("Day Time End")){
		    				dayTimeEnd = theTime;
		    				doTimeRecordChecking = true;
		    			}
		    			else if(configOptions[optionIndex].name.equals("Night Time Start")){
		    				nightTimeStart = theTime;
		    				doTimeRecordChecking = true;
		    			}
		    			else if(configOptions[optionIndex].name.equals("Night Time End")){
		    				nightTimeEnd = theTime;
		    				doTimeRecordChecking = true;
		    			}
    				}
	    			catch(ClassCastException E){
	    				continue;
	    			}
	    			System.out.println("OptionStr = " + Long.parseLong(truelyValue));
	    			if(theTime == Long.parseLong(truelyValue)){
	    				doTimeRecordChecking = false;
	    			}
	    			else{
	    				setupStr += realName + "=" + theTime + "&";
	    				setupChange = true;
	    			}
				}
			}
    		else if(configOptions[optionIndex].type.equals("WEEKTIME")){
				// Disabled: this step skips the read-only time text that follows, and the loop's
				// own step then moves past it.
				if(configOptions[optionIndex].enable != 1){
					i++;
				}
				else{ 
    				try{
    					int index;
    					System.out.println("type is WEEKTIME");
    					sPinner=(Spinner)item;
    					// Each option is reached twice. On the spinner, this reads both widgets;
    					// on the TimePicker that follows, the Spinner cast fails and the catch
    					// moves on, so the option is sent once. The shift below undoes the display
    					// shift: position 4 (Fri) gives day 1, and position 0 (Mon) gives day 4.
    					index=sPinner.getSelectedItemPosition();   
    					//convert the spinner position back to the day index
    					if(index >= 3)
    						index = index - 3;
    					else
    						index = index + 4;

    					item=setupForm.getChildAt(i + 1);
    					System.out.println("item tag: " + item.getTag());

    					timePicker=(TimePicker)item;
		    			temp_time = (timePicker.getCurrentHour().intValue() * 3600 + timePicker.getCurrentMinute().intValue() * 60) * 1000;
		    			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		    			cal.setTimeInMillis(temp_time);
		    			theTime = cal.getTimeInMillis() / 1000;

		    			// Example: day 1 at 01:00 gives 3600 + 86400 = 90000 seconds.
		    			theTime = theTime % (24*3600);
		    			theTime += (24*3600)* index;
		    			System.out.println("index="+ index +", theTime="+theTime);
    				}
	    			catch(ClassCastException E){
	    				System.out.println("no changed on " + configOptions[optionIndex].name + ", " + configOptions[optionIndex].type + " type item");
	    				continue;
	    			}

	    			if(theTime == Long.parseLong(truelyValue)){
	    				System.out.println("theTime: " + theTime + ", og: " + truelyValue);
	    				System.out.println("no changed on " + configOptions[optionIndex].name + ", " + configOptions[optionIndex].type + " type item");
	    			}
	    			else{
	    				System.out.println("we have passed the checking for " + configOptions[optionIndex].name + 
	    						", " + configOptions[optionIndex].type + " type item");
	    				setupStr += realName + "=" + theTime + "&";
	    				setupChange = true;
	    			}
    			}
			}
    		else if(configOptions[optionIndex].type.equals("DST")){
    			if(configOptions[optionIndex].enable != 1){ 
    				// The loop is on the month field; a disabled DST option skips the six children
    				// (three titles and fields, the last title and the time) that follow it.
    				i+=6;
    				continue;
    			}

    			DSTTime dstTime = new DSTTime(Long.parseLong(truelyValue));
    			// The original value is kept to tell whether any field changed.
    			long orgDstValue = dstTime.getValue();
    			long newDstValue;
    			String str = "";
    			int num;

    			//month block: the field the loop is on; each later field follows its title
    			item=setupForm.getChildAt(i);
    			editText=(EditText)item;
    			str = editText.getText().toString();
    			if(str.equals("")){
    				updateErrorMsg = "no empty field for DST setting : the month";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			num = Integer.parseInt(str);
    			if(num < 1 || num > 12){
    				updateErrorMsg = "wrong setting for DST setup : the month";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			else
    				dstTime.setMonth(num);

    			//week block
    			i+=2;
    			// Each later field sits two children further on, after its own title.
    			item=setupForm.getChildAt(i);
    			editText=(EditText)item;
    			str = editText.getText().toString();
    			if(str.equals("")){
    				updateErrorMsg = "no empty field for DST setting : the week";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			num = Integer.parseInt(str);
    			if(num < 1 || num > 5){
    				updateErrorMsg = "wrong setting for DST setup : the week";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			else
    				dstTime.setWeek(num);

    			//day block
    			i+=2;
    			item=setupForm.getChildAt(i);
    			editText=(EditText)item;
    			str = editText.getText().toString();
    			if(str.equals("")){
    				updateErrorMsg = "no empty field for DST setting : the day of week";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			num = Integer.parseInt(str);
    			if(num < 0 || num > 6){
    				updateErrorMsg = "wrong setting for DST setup : the day of week";
    				alertDialogWithoutFinish("config setup", updateErrorMsg);
    				return;  //if the result does not meet requirements, break out
    			}
    			else
    				dstTime.setWday(num);

    			//hour/min block, in seconds of the day
    			i+=2;
    			item=setupForm.getChildAt(i);
    			timePicker=(TimePicker)item;

    			// Seconds of the day: 02:00 gives 7200.
    			theTime = timePicker.getCurrentHour().intValue() * 3600 + timePicker.getCurrentMinute().intValue() * 60;
    			dstTime.setHourMin(theTime);

    			dstTime.recompute();
    			newDstValue = dstTime.getValue();
    			
    			// Only a changed value is sent.
    			if(newDstValue != orgDstValue){	
    				setupStr += realName + "=" + newDstValue + "&"; 
    				setupChange = true;
    			}
    		}

    	}
    	if(setupChange){
    		// The overlap check uses the times read from this form; any that are not on it stay 0.
    		if(doTimeRecordChecking){
    			// When the day does not cross midnight, the night may not start or end strictly
    			// inside the day, nor match it exactly. With a day of 08:00-18:00, a night of
    			// 20:00-06:00 passes, while a night starting at 17:00 is refused.
    			if(dayTimeEnd >= dayTimeStart){
    				if((nightTimeStart > dayTimeStart && nightTimeStart < dayTimeEnd) || (nightTimeEnd > dayTimeStart && nightTimeEnd < dayTimeEnd)){
    					updateErrorMsg = "no overlapping between day time setup and night time setup";
    					alertDialogWithoutFinish("config setup", updateErrorMsg);
    					return;  //if the result does not meet requirements, break out
    				}
    				else if(nightTimeStart == dayTimeStart && nightTimeEnd == dayTimeEnd){
    					updateErrorMsg = "no overlapping between day time setup and night time setup";
    					alertDialogWithoutFinish("config setup", updateErrorMsg);
    					return;  //if the result does not meet requirements, break out
    				}
    			}
    			else{
    				// When the day crosses midnight, the night must not cross it and must lie
    				// within the gap from day end to day start. A day of 20:00-06:00 with a night
    				// of 06:00-20:00 passes.
    				if(nightTimeEnd < nightTimeStart){
    					updateErrorMsg = "no overlapping between day time setup and night time setup";
    					alertDialogWithoutFinish("config setup", updateErrorMsg);
    					return;  //if the result does not meet requirements, break out
    				}
    				else if((nightTimeStart >= dayTimeEnd && nightTimeStart <= dayTimeStart && nightTimeEnd >= dayTimeEnd && nightTimeEnd <= dayTimeStart)
    						|| (nightTimeStart == dayTimeEnd && nightTimeEnd == dayTimeStart)){
    				}
    				else{
    					updateErrorMsg = "no overlapping between day time setup and night time setup";
    					alertDialogWithoutFinish("config setup", updateErrorMsg);
    					return;  //if the result does not meet requirements, break out
    				}
    			}
    		}
	    	System.out.println("what we are going to setup is : " + setupStr.length() + " characters");
	    	
	    	// The activity becomes the listener before the request goes out, so onSetMenuSuccess
	    	// or onSetMenuFailed reports the outcome.
	    	DVRHttpCmder cmder = GlobalSetting.getInstance().getHttpCmder();
	    	cmder.setMenuConfigListener(this);
	    	cmder.setMenuConfig(setupStr);
	    	loadingDialog.dismiss();	// the submit's own waiting dialog gives way to this one
			loadingDialog = ProgressDialog.show(this,
					"Connecting...", "waiting...", true, true); 	
    	}
    	else{
    		// alertDialogWithoutFinish also closes the submit's progress dialog.
    		updateErrorMsg = "nothing changed, no updatation we need";
    		alertDialogWithoutFinish("Config Setup", updateErrorMsg);   		
    	}
    }
    
    /**
     * Adds a row to the list picked by targetList. Unknown selectors, setupformOpt included, add
     * nothing.
     */
    public void theListAdd(int targetList, String title, String text, String value){
    	ConfigItem map = new ConfigItem(title, text, value);
    	
    	switch(targetList){
    	case theListOpt:
    		theList.add(map);
    		break;
    	case cameraListOpt:
    		cameraList.add(map);
    		break;
    	case alertListOpt:
    		alertList.add(map);
    		break;
    	case lstListOpt:
    		lstList.add(map);
    		break;
    	case timeListOpt:
    		timeList.add(map);
    		break;
    	case posExpOpt:
    		posExpList.add(map);
    		break;
    	}
    }
    
    /**
     * Refills optionList from the chosen list. setupformOpt instead hides the ListView and shows
     * the form, and any other value leaves optionList empty without a refresh. This method never
     * makes the ListView visible again; the back handlers do that.
     */
    public void setCurrentDisplay(int targetList){
    	boolean bNeedNotify = true;
    	
    	optionList.clear();
    	
    	switch(targetList){
    	case theListOpt:    		
    		for(int j=0; j<theList.size();j++){
    			optionList.add(theList.get(j));
    		}
    		break;
    	case cameraListOpt:
    		for(int j=0; j<cameraList.size();j++){
    			optionList.add(cameraList.get(j));
    		}
    		break;
    	case alertListOpt:
    		for(int j=0; j<alertList.size();j++){
    			optionList.add(alertList.get(j));
    		}
    		break;
    	case lstListOpt:
    		for(int j=0; j<lstList.size();j++){
    			optionList.add(lstList.get(j));
    		}
    		break;
    	case timeListOpt:
    		for(int j=0; j<timeList.size();j++){
    			optionList.add(timeList.get(j));
    		}
    		break;
    	case posExpOpt:
    		for(int j=0; j<posExpList.size();j++){
    			optionList.add(posExpList.get(j));
    		}
    		break;
    	case setupformOpt:
    		bNeedNotify = false;
    		
    		listView.setVisibility(View.GONE);
    		setupFormScroll.setVisibility(View.VISIBLE);
    		
	    	System.out.println("view child count: " + setupForm.getChildCount());
	    	System.out.println("optionindex count: " + optionIndexList.size());
    		break;
    	default:
    		bNeedNotify = false;
    		break;
    	}
    	
    	if(bNeedNotify)
    		menuAdapter.notifyDataSetChanged();
    	
		if(debugging){
			for(int i=0; i<optionList.size(); i++){
				System.out.println("optionList: " + optionList.get(i).getTitle());			
			}
		}
    }
    
    /**
     * Same steps as the submit button's listener. It is public and takes a View, so a layout can
     * bind it as a click handler.
     */
    public void ConfigApplyOnClick(View view) {
    	loadingDialog = ProgressDialog.show(DVRMenuConfigActivity.this,
				"Connecting...", "DVR Connecting...", true,true);
    	
    	doSetup();
    }
   
    /**
     * delete all the item in the current running list, 
     * especially useful for case from back to next again on list
     */
    private void setupFormDeleteAll(){
	    // Clearing both together keeps child positions and optionIndexList entries matched.
	    setupForm.removeAllViews();
	    optionIndexList.clear();
	    updateErrorMsg = "none";
    }
	
    
    /**
     * The submit's waiting dialog is closed first. OK only closes the dialog and leaves the form
     * as it is, so the value can be corrected and submitted again.
     */
    private void alertDialogWithoutFinish(String title, String message){
    	// The progress dialog may not exist yet or may already be closed, hence both checks.
    	if(loadingDialog != null && loadingDialog.isShowing())
    		loadingDialog.dismiss();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(message);
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	builder.show();
    }
    
    /**
     * Confirming a successful update closes the screen and, through bLeaved, lets onPause notify
     * the controller.
     */
    private void updateCompleteDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Config Setup");
    	builder.setMessage("Update complete.");
    	builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			bLeaved = true;
    			finish();
    		}
    	});
    	builder.show();
    }


    /**
     * Created along with the activity, so it runs on the main looper. The listener callbacks post
     * here, and the result dialogs are shown from handleMessage.
     */
    private Handler handler = new DVRMenuConfigHandler(this);

	@Override
	public void onSetMenuSuccess() {
		handler.sendEmptyMessage(SETMENU_SUCCESS);
	}


	@Override
	public void onSetMenuFailed(int error) {
		// arg1 carries the error code that ErrorDefine turns into text.
		Message msg = new Message();
		msg.what = SETMENU_FAILED;
		msg.arg1 = error;
		handler.sendMessage(msg);
	}
   
	static class DVRMenuConfigHandler extends Handler {
		  /**
		   * A weak reference, so a pending message does not keep a finished activity in memory.
		   */
		  WeakReference<DVRMenuConfigActivity> mTarget;

		  DVRMenuConfigHandler(DVRMenuConfigActivity target) {
		   mTarget = new WeakReference<DVRMenuConfigActivity>(target);
		  }

		  @Override
		  public void handleMessage(Message message) {
		   DVRMenuConfigActivity target = mTarget.get();      
		   // The progress dialog from submit is closed before the result dialog is shown.
		   if (target.loadingDialog.isShowing())
			   target.loadingDialog.dismiss();	   
		   switch (message.what) {
		    case SETMENU_SUCCESS:
		    	target.updateCompleteDialog();
		     break;
		    case SETMENU_FAILED:
				target.updateErrorMsg =ErrorDefine.getInstance().getErrorMsg(message.arg1);
				target.alertDialogWithoutFinish("CONNECTION FAILED:", target.updateErrorMsg);
		     break; 
		    }   
		  }
		 }
}
