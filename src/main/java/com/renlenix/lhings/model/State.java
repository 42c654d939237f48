package com.renlenix.lhings.model;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.utils.KeyValueBean;

import java.util.Stack;

/**
 * Abstract State template for States
 * 
 *
 */
public abstract class State implements OnProcessComplete{
	
	

	/**
	 * A Stack, so the most recently queued error code comes out first.
	 */
	protected Stack<Integer> errorQueue;
	public OnData sendToController;
	protected Controller ctrl;
	
	/**
	 * Abstract template for the State Object
	 * @param ctrl
	 */
	public State(OnData sendToController, Controller ctrl){
		// Both references are kept as given, with no null check. changeState fails if ctrl is
		// null.
		this.sendToController = sendToController;
		this.ctrl = ctrl;
		errorQueue = new Stack<Integer>();
		
	}
	/**
	 * method that handles input arguments from the application
	 * @param obj
	 */
	public abstract void handle(Object obj);
	/**
	 * method that will handle any Network Action
	 * @param message
	 */
	public abstract void receive(KeyValueBean message);
	/**
	 * The result of any algorithm call
	 */
	public void result(KeyValueBean keyval){
		// Algorithm results go through the same receive path as network messages.
		receive(keyval);
	}

	
	/**
	 * Changes the State to:
	 *  - StateAlgResults
	 *  - StateConnect
	 *  - StateIdle
	 *  and other States 
	 *  @param newState
	 */
	public void changeState(State newState) {
		// The controller performs the actual switch to newState.
		ctrl.changeState(newState);
	}

	public void queueError(int error_code) {
		this.errorQueue.push(error_code);
		
	}
	
	
}
