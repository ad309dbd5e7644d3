/*
 * Declares the events a client receives from scale operations: connection and disconnection
 * together with the broadcast Intent, the user list and the current user, stored and live
 * measurement records, the current weight, the scale number and MAC address, and the outcome of
 * each command as an int protocol value.
 */
package com.raldenex.ryfibluetoothlibrary.listener;

import android.content.Context;
import android.content.Intent;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;

import java.util.List;

public interface BluetoothOprationCallback {
	
	public void onConnectSuccess(Context cxt , Intent intent);
	
	public void onSelectAllUser(Context cxt,Intent intent,List<User> userlist);//查询所有用户
	
	public void onGetUserInfo(User user);//查询当前连接用户的介绍
	
	/**
	 * Overloaded with the list form below, so an implementer must supply both versions.
	 */
	public void onSelectUserScale(int id);//查询该用户的所有数据(插值高度)
	
	public void onWriteNumber(int protocol);//写编号到秤
	
	public void onCreateNewUser(int protocol);//创建新用户 
	
	public void onUserIsExist(int protocol);//判断用户是否存在
	
	public void onDeleteUser(int protocol);//删除指定用户
	
	public void onUpdateUser(int protocol);//更新该用户
	
	public void onDeleteUserScale(int protocol);//删除用户数据
	
	public void onResetScaleParam(int protocol);//恢复出厂设置
	
	public void onTestDataInfo(TestDataInfo info);//测量的实时数据
	
	public void onWeight(int protocol,double val);//当前重量
	
	/**
	 * Receives parsed records as TestDataInfo, the same type that submitTestData uploads.
	 */
	public void onSelectUserScale(List<TestDataInfo> datalist);//查询该用户的数据（不带插值高度）
	
	public void onPureGuestMode(int protocol);//进入纯净访客模式 
	
	public void onQuitPureGuestMode(int protocol);//退出纯净访客模式
	
	public void onZero(int protocol);//返回秤0点值
	
	public void onReadNumber(String number);//读取秤编号

	public void onReadMacAddress(String macAddress);//读取体脂秤 mac 地址
	
	public void onDisconnected(Context cxt , Intent intent);
}
