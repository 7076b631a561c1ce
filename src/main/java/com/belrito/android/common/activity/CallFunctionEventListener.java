package com.belrito.android.common.activity;

/**
 * CallFunctionEventListener is for receiving the call function event.
 */
public interface CallFunctionEventListener {
    /****************************** call function id definition begin ********************************/
    /**
     * Represents none call function
     */
    static final int FUNCTION_NONE = -1;

    /**
     * The mute function.
     */
    static final int FUNCTION_MUTE = 0;
    
    /**
     * The hold function.
     */
    static final int FUNCTION_HOLD = 1;

    /**
     * The speaker function.
     */
    static final int FUNCTION_SPEAKER = 2;     
    
    /**
     * The video function.
     */
    static final int FUNCTION_VIDEO = 3;    

    /**
     * The keypad function.
     */
    static final int FUNCTION_KEYPAD = 4;
    
    /**
     * The new call function.
     */
    static final int FUNCTION_NEWCALL = 5;
    
    /**
     * The swap call function.
     */
    static final int FUNCTION_SWAPCALL = 6;

    /**
     * The merge call function.
     */
    static final int FUNCTION_MERGECALL = 7;
    
    /**
     * The add participant function.
     */
    static final int FUNCTION_ADDPARTICIPANT = 8;      
   
    /**
     * The transfer function.
     */
    static final int FUNCTION_TRANSFER = 9;
        
    /**
     * The conference function.
     */
    static final int FUNCTION_CONFERENCE = 10; 
    
    /**
     * The participants function.
     */
    static final int FUNCTION_PARTICIPANTS = 11;

    /**
     * The voice only function.
     */
    static final int FUNCTION_VOICEONLY = 12;

    /**
     * The overflow function.
     */
    static final int FUNCTION_OVERFLOW = 13;
    
    /**
     * The end call function.
     */
    static final int FUNCTION_ENDCALL = 14;
    
    /**
     * The call park function.
     */
    static final int FUNCTION_CALL_PARK = 15;
    
    /**
     * The circuit switch function.
     */
    static final int FUNCTION_CIRCUIT_SWITCH = 16;
    
    /**
     * The chat function.
     */
    static final int FUNCTION_CHAT = 18;
    
    /**
     * The dismiss pop window function.
     */
    static final int FUNCTION_DISMISS = 100;

    /****************************** call function id definition end **********************************/    
    
    /**
     * Called when a function is selected.
     * 
     * @param functionId
     *            A selected function id
     */
    public void onCallFunctionEvent(int functionId);   
}
