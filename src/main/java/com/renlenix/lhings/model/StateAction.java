package com.renlenix.lhings.model;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.actions.Action;
import com.renlenix.lhings.model.actions.Actions;
import com.renlenix.lhings.model.actions.Payload;
import com.renlenix.lhings.model.net.SendSTUN;
import com.renlenix.lhings.utils.ByteMan;
import com.renlenix.lhings.utils.KeyValueBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs the action named in a STUN message. It finds the Action-annotated method in Actions with a
 * matching name and invokes it through reflection. After that it sends a success response and
 * notifies the controller.
 */
public class StateAction extends State{

	/**
	 * executeAction builds its response from this message, so it must be set before any action
	 * runs.
	 */
	STUNMessage actionMessage;
	public StateAction(OnData sendToController, Controller ctrl) {
		super(sendToController, ctrl);
	}

	@Override
	public void handle(Object obj) {
		try {
			handleAction(obj);
		} catch (Exception e) {
			// Every failure, including reflection errors, is only printed. No response is sent to
			// the server.
			e.printStackTrace();
		}
	}
	
	/**
	 * method that receives a STUN message and handles gets the exact method to execute it 
	 * then executes it and once done it will send a success
	 * @param obj is the object returned
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	private void handleAction(Object obj)
			throws FileNotFoundException, IOException,
			ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		actionMessage = (STUNMessage) obj;
		byte[] actionNameByte = actionMessage.getAttributeValue(3090);
		String actionName = new String(actionNameByte,"utf-8");
		
		// getDeclaredMethods returns methods in no fixed order. If two actions share a name that
		// differs only in case, which one runs is not fixed.
		Method[] methods = Actions.class.getDeclaredMethods();
		Method actionMethod = null;
		Action action = null;
		for(Method m : methods){
			if(m.isAnnotationPresent(Action.class)){
				action = m.getAnnotation(Action.class);
				if(action.name().equalsIgnoreCase(actionName)){
					actionMethod = m; 
					break;
				}
			}
		}
		
		// An unknown action name runs nothing and sends no response.
		if(actionMethod!=null){
			byte[] payload = actionMessage.getAttributeValue(3096);
			byte[] argsBytes = actionMessage.getAttributeValue(3097);
			// checking that the number of args and the payload match to each others.
			HashMap<String, byte[]> inputs = STUNMessage.getActionArgs(argsBytes);
			// checks if action parameters have payload annotation
			boolean payloadRequired = parameterHasPayloadAnnotation(actionMethod);
			// number of parameters required by action
			int numParametersRequired = actionMethod.getParameterTypes().length;
			// number of parameters that we have from STUN: arguments and payload
			int numParametersProvided = (inputs!=null)?inputs.size():0;
			// A payload counts as one extra parameter when the action takes one. For example, two
			// named arguments plus a payload gives 3.
			numParametersProvided = (payload!=null && payloadRequired)?numParametersProvided+1:numParametersProvided;
			
			// if number of parmeters are equal or if the action does not contain payload then
			// it can execute the action
			if( numParametersRequired==numParametersProvided || !payloadRequired || payload != null ){
				if(inputs != null ){
					String[] inputArrayName = action.argumentNames();
					String[] inputArrayType = action.argumentsTypes();
					// Returns silently, with no response, in three cases: fewer types than names,
					// fewer values than names plus payload, or a required payload that is missing.
					if(inputArrayType.length < inputArrayName.length
							|| numParametersProvided < inputArrayName.length + (payloadRequired ? 1 : 0)
							|| (payloadRequired && payload == null)){
						return;
					}
					// Positions follow the argumentNames order, and the payload takes the last
					// slot.
					Object[] args = new Object[numParametersProvided];
					Class<?>[] params = new Class<?>[numParametersProvided];
					for (int i = 0; i < inputArrayName.length; i++) {
						byte[] value = inputs.get(inputArrayName[i]);
						// A missing named argument aborts the whole action without a response.
						if(value == null){
							return;
						}
						if(inputArrayType[i].equalsIgnoreCase("string")){
							args[i] = new String(value,"utf-8");
							params[i] = String.class;
						}else{
							// Every non-string value is first read as a 32-bit integer, then
							// reinterpreted according to its declared type.
							Integer number = (int) ByteMan.bytesToInteger32(value);
							if(inputArrayType[i].equalsIgnoreCase("integer")){
								args[i] = number;
								params[i] = Integer.TYPE;
							}else if(inputArrayType[i].equalsIgnoreCase("float")){
								// The float arrives as its raw IEEE 754 bits. For example,
								// 0x3F800000 becomes 1.0f.
								args[i] = Float.intBitsToFloat(number);
								params[i] = Float.TYPE;
							}else if(inputArrayType[i].equalsIgnoreCase("boolean")){//it is a 32bits boolean
								if(number == 0 ){//false
									args[i] = Boolean.FALSE;
								}else{//true
									args[i] = Boolean.TRUE;
								}
								params[i] = Boolean.TYPE;
							}else if(inputArrayType[i].equalsIgnoreCase("timestamp")){
								// The value is seconds since the epoch. It is widened to long
								// before multiplying, so 2000000000 s becomes 2000000000000 ms
								// without int overflow.
								args[i] = new Date(number.longValue()*1000);
								params[i] = Date.class;
							}
						}
					}
					if(payloadRequired){
						// The payload is always passed last, as a String.
						params[numParametersProvided-1] = String.class;
						args[numParametersProvided-1] = new String(payload,"utf-8");
					}
					// getMethod matches the exact parameter types. Integer.TYPE, Float.TYPE and
					// Boolean.TYPE mean the action methods must declare int, float and boolean,
					// not the wrapper classes.
					executeAction(actionMethod.getName(), Actions.class, params, args);
				}else{ // no arguments type were set
					// With no argument map, the method receives only the payload it takes, or
					// nothing at all.
					Class<?>[] params = null;
					Object[] args = null;
					if(payload!=null && payloadRequired){
						params = new Class<?>[1];
						args = new Object[1];
						params[0] = String.class;
						args[0] = new String(payload,"utf-8"); 
					}else{
						params= new Class<?>[0];
						args= new Object[0];
					}
					executeAction(actionMethod.getName(), Actions.class, params, args);
				}
			}
		}
	}

	/**
	 * check if parameter has payload Annotation
	 * @param method the massage name
	 * @return true if payload is required for the action false if not
	 */
	private boolean parameterHasPayloadAnnotation(Method method) {
		// Returns true if any parameter carries a Payload annotation.
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		for(Annotation[] params: parameterAnnotations){
			for(Annotation annotation: params){
				if(annotation.annotationType().equals(Payload.class)){
						return true;
				}
			}
		}
		return false;
	}
	/**
	 * initiates an action that is part of the PlugLhings API
	 * @param actionName the name of the method to invoke
	 * @param klass the class hosting the method
	 * @param params the parameter types of the method
	 * @param args the arguments passed to the method
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void executeAction(String actionName, Class klass, Class[] params, Object[] args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		// getMethod finds only public methods.
		Method methodWithAction = klass.getMethod(actionName, params);
		methodWithAction.setAccessible(true);
		// The Class object is passed as the target, so only static action methods can be invoked
		// this way.
		methodWithAction.invoke(klass, args);
		//responding to the server that the action was executed
		STUNMessage responseToServer = STUNMessageFactory.getFactory().getSuccessResponse(actionMessage, null);
		new SendSTUN(this, false).execute(responseToServer.getBytes());
		// The controller is notified after the response has been handed to SendSTUN.
		sendToController.dataReceived(new KeyValueBean(M_ACTION_OK, null));
	}

	@Override
	public void receive(KeyValueBean message) {	
	}
	


}
