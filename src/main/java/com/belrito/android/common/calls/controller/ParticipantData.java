/*
 * A label and a number set once by the constructor and afterwards only read through the getters;
 * there are no setters.
 */
package com.belrito.android.common.calls.controller;

/**
 * A conference participant as shown in the participant list: a label and a number.
 */
public class ParticipantData
{
    private String label;
    private String number;

    public ParticipantData(String label, String number)
    {
        this.label = label;
        this.number = number;
    }

    public String getLabel()
    {
        return label;
    }

    public String getNumber()
    {
        return number;
    }
}
