package com.obreto.converter.kfive;

/**
 * Generated placeholder so that the DataBinding annotation processor runs.
 */
public class DataBindingTriggerClass {

}
