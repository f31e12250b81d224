/*
 * Holds the state of one native RDMA connection: an id, an endpoint number, a type flag, a send
 * buffer and a queue of integer endpoint ids, each read and written through plain accessors with
 * no checks.
 */
package org.apache.hadoop.hdfs;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class IBClientConnection{
	private int id;
	private int epNum;
	/**
	 * Stays 0 unless set; RdmaDFSClient sets 1 when RoCE is enabled.
	 */
	private int type = 0;
	private ByteBuffer sendBuffer;
	private LinkedList<Integer> epQueue;
	
	IBClientConnection() {
		epQueue =  new LinkedList<Integer>();
	}
	
	IBClientConnection(int id, int epNum){
		this.id = id;
		this.epNum = epNum;
		epQueue =  new LinkedList<Integer>();
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getEpNum() {
		return epNum;
	}
	
	public void setEpNum(int epNum) {
		this.epNum = epNum;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public ByteBuffer getSendBuffer() {
		return sendBuffer;
	}
	
	public void setSendBuffer(ByteBuffer sendBuffer) {
		this.sendBuffer = sendBuffer;
	}
	
	public LinkedList<Integer> getEpQueue(){
		return epQueue;		
	}
	
	public void setEpQueue(LinkedList<Integer> epQueue) {
		this.epQueue = epQueue;
	}
}
