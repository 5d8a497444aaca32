/*
 * Holds one command string and what came back for it: response lines, raw response bytes, an
 * internal status code, a probable echo and a communications-error flag, plus a flag for whether
 * the default device is valid.
 */
package commandBase;

import java.util.ArrayList;
import java.util.List;

public class CmdStruct
{
	private boolean defaultDeviceIsValid = true;
	private String command;
	private final List<String> responseLines = new ArrayList<>();
	private byte[] responseBytes = null;
	/**
	 * Starts at -1 and keeps that value until a caller sets a status.
	 */
	private int internalStatusCode  = -1;
	private String probableEcho     = null;
	private boolean commsError           = false;

	public CmdStruct(String command){
		this.command = command;
	}

	public void addResponseLine(String line){
		responseLines.add(line);
	}

	public void addResponseLines(List<String> lines){
		responseLines.addAll(lines);
	}

	/**
	 * Resets the response lines, the comms-error flag and the raw bytes so the command can be sent
	 * again, but leaves the internal status code, the probable echo and the command text as they
	 * were.
	 */
	public void clearResponseFields(){
		responseLines.clear();
		commsError = false;
		responseBytes = null;
	}


	public boolean isDefaultDeviceIsValid() {
		return defaultDeviceIsValid;
	}

	public void setDefaultDeviceIsValid(boolean defaultDeviceIsValid) {
		this.defaultDeviceIsValid = defaultDeviceIsValid;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public boolean isCommsError() {
		return commsError;
	}

	public void setCommsError(boolean commsError) {
		this.commsError = commsError;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public void setResponseBytes(byte[] responseBytes) {
		this.responseBytes = responseBytes;
	}

	public int getInternalStatusCode() {
		return internalStatusCode;
	}

	public void setInternalStatusCode(int internalStatusCode) {
		this.internalStatusCode = internalStatusCode;
	}

	public String getProbableEcho() {
		return probableEcho;
	}

	public void setProbableEcho(String probableEcho) {
		this.probableEcho = probableEcho;
	}

	/**
	 * Returns the internal list itself rather than a copy, so callers that change it change this
	 * command's response.
	 */
	public List<String> getResponseLines() {
		return responseLines;
	}
}
