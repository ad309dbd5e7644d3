/*
 * Drives a Bluetooth body-fat scale through a bound BluetoothService. Public methods build hex
 * command strings and write them to the service. A broadcast receiver splits the scale's
 * space-separated hex replies and passes the results to every registered
 * BluetoothOprationCallback. The constructor binds the service and registers the receiver, and
 * onDestroy undoes both; bluetoothService stays null until the binding completes. Multi-packet
 * replies are assembled in shared fields: users accumulate in listUser, and each measurement
 * record is built in datainfo from two packets and uses the age and height remembered by the
 * matching selectUserScale call.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;
import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;
import com.raldenex.ryfibluetoothlibrary.receiver.RyfitBroadcastReceiver;
import com.raldenex.ryfibluetoothlibrary.service.BluetoothService;
import com.raldenex.ryfibluetoothlibrary.util.VerificationUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothOpration {
    private static final String TAG = BluetoothOpration.class.getSimpleName();

    private Context context;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Command methods
     * that write without a null check therefore need the binding to have completed.
     */
    private BluetoothService bluetoothService; // 蓝牙遥控服务
    /**
     * Remembered by connect so that onServiceConnected can connect it once the service has
     * initialized.
     */
    private BluetoothDevice device;
    /**
     * Set to true only after initialize() succeeds; connect uses it to decide whether to connect
     * now or leave it to onServiceConnected.
     */
    private boolean isInitSuccess = false;
    /**
     * Callbacks are notified in the order they were added.
     */
    private List<BluetoothOprationCallback> BOcallbackList;
    /**
     * Holds the last accepted D0 or B5 packet text. An identical packet arriving right after it is
     * dropped by the receiver.
     */
    private String lastData="";

    /**
     * Filled by B5 packets after selectAllUser and handed to onSelectAllUser when the last user
     * arrives.
     */
    private List<User> listUser = new ArrayList<User>();
    /**
     * Record under construction: the first packet of a pair creates it and the second completes
     * it, so it must survive between receiver calls.
     */
    private TestDataInfo datainfo;
    /**
     * History records collected from D1 packet pairs; cleared by the three-argument
     * selectUserScale and also by every D0 packet.
     */
    private List<TestDataInfo> listDataInfo = new ArrayList<TestDataInfo>();
    /**
     * Set by the five-argument selectUserScale and read when D0 packets arrive. Age and height are
     * zeroed after the measurement is reported.
     */
    private int scaleAge = 0;
    private int scaleHeight = 0;
    private String scaleOpenId = "";
    /**
     * Set by the three-argument selectUserScale for the BMI and index of D1 records, and zeroed
     * once the full history has been reported.
     */
    private int historyAge = 0;
    private int historyHeight = 0;
    /**
     * "#.#" gives at most one decimal and drops a trailing zero, so 24.0 becomes "24". The BMI
     * string is later parsed back for getRyfitIndex.
     */
    private DecimalFormat df;
    private VerificationUtil mVerificationUtil;

    public BluetoothOpration(Context context){
        this.context = context;
        mVerificationUtil = new VerificationUtil(context);
        BOcallbackList = new ArrayList<BluetoothOprationCallback>();
        df = new DecimalFormat("#.#");

        // Binding is asynchronous, so bluetoothService is still null when the constructor returns.
        // Commands issued straight after construction find no service.
        Intent gattServiceIntent = new Intent(context, BluetoothService.class);
		this.context.bindService(gattServiceIntent,
                this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.context.registerReceiver(receiver, makeGattUpdateIntentFilter());
    }

    /*
     * 遥控口的操作接口
     */
    public void writeNumber(String number) {
        // The number is appended as given; the caller supplies it already in the form the scale
        // expects.
        String cmd = "A1A5" + number;
        bluetoothService.WriteValue(cmd);
    }

    public void ReadNumber() {
        String cmd = "A15A";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 体脂秤置零
     */
    public void zero() {
        // The reply carries E5 in das[1] and is passed to setE5, which reports das[2] as a number.
        String cmd = "AA01E5";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 恢复出厂设置
     */
    public void resetScaleParam() {
        // The reply carries E4 in das[1] and is handled by setE4.
        String cmd = "E4534554";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 获取设备Mac地址
     */
    public void readMacAddress() {
        // The reply carries E3 in das[1]; setE3 builds the address from it.
        String cmd = "E34D4143";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 桑拿模式 完全退出
     */
    public void quitPureGuestMode() {
        // The reply carries E2 in das[1] and is handled by setE2.
        String cmd = "E2";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 桑拿模式
     */
    public void pureGestMode() {
        // The reply carries E1 in das[1] and is handled by setE1.
        String cmd = "E1";
        bluetoothService.WriteValue(cmd);
    }

    /**
     * 面向开发者 订阅通知
     */
    public void addBluetoothOprationCallback(BluetoothOprationCallback BOcallback) {
        // There is no duplicate check, so a callback added twice is notified twice.
        BOcallbackList.add(BOcallback);
    }

    /*
     * 面向开发者 取消订阅通知
     */
    public void removeBluetoothOprationCallback(BluetoothOprationCallback BOcallback) {
        // List.remove drops only the first occurrence of a callback that was added more than once.
        if (BOcallbackList.contains(BOcallback)) {
            BOcallbackList.remove(BOcallback);
        }
    }

    public void onDestroy() {
        // Each of these calls may be made only once; a second onDestroy makes Context throw
        // IllegalArgumentException.
        this.context.unregisterReceiver(receiver);
        this.context.unbindService(serviceConnection);
    }

    /************************* 用户管理相关接口 ****************************************/

    /*
     * 面向开发者 查询所有用户
     */
    public void selectAllUser() {
        // This is the only command method that checks for a missing service before writing.
        if (bluetoothService == null) {
            Log.e(TAG, "bluetoothLService is null!");
            return;
        }
        String cmd = "A5";
        bluetoothService.WriteValue(cmd);
        // B5 replies then append to the emptied list until the packet whose das[1] equals das[2].
        listUser.clear();
    }

    /*
     * 面向开发者 创建新用户
     */
    public void createNewUser(String number, String height, String age, String sex) {
        // Height must be whole centimetres. "170" gives (170 - 100) / 0.5 = 140, while "170.5"
        // makes parseInt throw NumberFormatException. The reply is handled by setA1.
        Integer heightN = (int) ((Integer.parseInt(height) - 100) / 0.5);
        bluetoothService.WriteValue("A1", number, heightN + "", age + "", sex);
    }

    /*
     * 面向开发者 删除用户
     */
    public void deleteUser(String number) {
        // The reply carries A2 in das[1]; setA2 reports 1, 0 or -1.
        String cmd = "A2" + number;
        bluetoothService.WriteValue(cmd);
    }

    /*
     * 面向开发者 修改用户信息
     */
    public void updateUser(String number, String height, String age, String sex) {
        // Height is encoded the same way as in createNewUser; the reply goes to setA3.
        Integer heightN = (int) ((Integer.parseInt(height) - 100) / 0.5);
        bluetoothService.WriteValue("A3", number, heightN + "", age + "", sex);
    }

    /*
     * 面向开发者 查询用户是否存在
     */
    public void userIsExist(String number) {
        // The reply carries A0 in das[1]; setA0 maps it to 1, 0 or -1.
        String cmd = "A0" + number;
        bluetoothService.WriteValue(cmd);
    }

    /*
     * 面向开发者 根据用户号码查询用户信息
     */
    public void getUserInfoByNumber(String number) {
        // The reply carries A4 in das[1] and is decoded by setA4.
        String cmd = "A4" + number;
        bluetoothService.WriteValue(cmd);
    }

    /************************* 体脂称相关接口 ****************************************/

    /*
     * 面向开发者 选择用户 number
     */
    public void selectUserScale(String number, String height, String age, String sex,
                                String openId) {
        // Fractional input is truncated, so "30.9" is stored as 30. These values wait for the D0
        // measurement packets that follow.
        scaleAge = (int) Double.parseDouble(age);
        scaleHeight = (int) Double.parseDouble(height);
        scaleOpenId = openId;
        // The scale takes the height in half centimetres above 100 cm, so "170.5" is sent as 141.
        Integer heightN = (int) ((Double.parseDouble(height) - 100) / 0.5);
        bluetoothService.WriteValue("C0", number, heightN + "", scaleAge + "", sex);
    }

    /*
     * 面向开发者 获取一个用户的的所有数据
     */
    public void selectUserScale(String number, String age, String height) {
        // Remembered for the D1 history packets that answer this query.
        historyAge = (int) Double.parseDouble(age);
        historyHeight = (int) Double.parseDouble(height);
        // Cleared so that records from an earlier query are not mixed into this one.
        listDataInfo.clear();
        String cmd = "C1" + number;
        bluetoothService.WriteValue(cmd);
    }

    /*
     * 面向开发者 删除一个用户的所有数据
     */
    public void deleteUserScale(String number) {
        // The reply carries C2 in das[1] and is reported by setC2.
        String cmd = "C2" + number;
        bluetoothService.WriteValue(cmd);
    }

    RyfitBroadcastReceiver receiver = new RyfitBroadcastReceiver(
            new RyfitBroadcastReceiver.BluetoothListening() {

                @Override
                public void actionGattServicesDiscovered(Context context, Intent intent) {
                }

                @Override
                public void actionGattDisconnected(Context context, Intent intent) {
                    Log.e(TAG, "断开蓝牙连接");
                    for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                        BOcallback.onDisconnected(context, intent);
                    }
                }

                @Override
                public void actionGattConnected(Context context, Intent intent) {

                }

                @Override
                public void actionDataAvailable(Context context, Intent intent) {
                    // 蓝牙给app端发来数据
                    String data = intent.getStringExtra("com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA");
                    if (data != null) {
                        // Each token is one byte in hex text. das[0] holds the command, and das[1]
                        // and das[2] carry a subcommand, a status or a packet number, depending on
                        // the command.
                        String[] das = data.split(" ");
                        // C.X 协议 连接成功 Fb F8
                        if (data.trim().equals("F8") || das[0].trim().equals("F8")) {
                            setF8();
                            return;
                        }

                        // The branches below read das[1] without further checks.
                        if (das.length < 2) {
                            return;
                        }

                        // 连接成功
                        if (das[0].equals("FB") && das[1].equals("F8")) {
                            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                                BOcallback.onConnectSuccess(context, intent);
                            }
                        }else if (das[0].equals("D2")) { // 实时体脂413600D2FF480100
                            setD2(das);
                        } else if (das[0].equals("D0") && !lastData.equals(data)) { // 体脂413700D00107e4503817c21246
                            lastData = data;
                            setD0(das);
                        } else if (das[0].equals("FB") && das[1].equals("A5")) { // 接收查询到所有用户协议
                            int temp = Integer.parseInt(das[2], 16);
                            // A value of 1 reports an empty user list at once; any other value
                            // leaves the list to be built by B5 packets.
                            if (temp == 1) {
                                listUser.clear();
                                for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                                    BOcallback.onSelectAllUser(context, intent, listUser);
                                }
                            }

                        } else if (das[0].equals("B5") && !lastData.equals(data)) { // 收到单个用户
                            lastData = data;
                            setUserData(das);
                            // The acknowledgement echoes das[1] and das[2]: "B5 03 03 ..." is
                            // answered with "FAB50303", and since the two values match, that user
                            // is the last one.
                            bluetoothService.WriteValue("FAB5" + das[1] + das[2]);
                            // 收到最后一个用户
                            if (das[1].equals(das[2])) {
                                for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                                    BOcallback.onSelectAllUser(context, intent, listUser);
                                }
                            }
                        }
                        else if (das[1].equals("A1")) { // 创建一个新用户
                            setA1(das);

                        } else if (das[1].equals("C1")) { // 获取用户所有数据
                            setC1(das);
                        } else if (das[0].equals("D1")) { // 用户全部数据
                            setD1(das);
                        } else if (das[1].equals("C2")) { // 删除用户所有数据成功
                            setC2(das);
                        } else if (das[1].equals("A2")) { // 删除用户成功
                            setA2(das);
                        } else if (das[1].equals("A3")) { // 修改用户信息成功
                            setA3(das);
                        } else if (das[1].equals("A0")) { // 查询用户是否存在
                            setA0(das);
                        }

                        // This chain is not joined to the one above, so it runs for every packet
                        // with two or more tokens, including packets already handled there.
                        if (das[1].equals("A4")) { // 查询用户信息
                            setA4(das);
                        } else if (das[1].equals("C0")) { // 选中那个用户
                            setC0(das);
                        } else if (das[1].equals("E1")) { // 进入 退出 桑拿模式协议
                            setE1(das);
                        } else if (das[1].equals("E2")) { // 进入 退出 桑拿模式协议
                            setE2(das);
                        } else if (das[1].equals("E4")) { // 设备重置
                            setE4(das);
                        } else if (das[1].equals("E3")) { // 获取Mac地址
                            setE3(das);
                        } else if (das[1].equals("E5")) { // 置零命令
                            setE5(das);
                        }
                    }
                }
            });

    private void setE5(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onZero(Integer.parseInt(das[2], 16));
        }
    }

    private void setE3(String[] das) {
        // The scale sends the address low byte first, so das[2] to das[7] are joined in reverse.
        // For example, 11 22 33 44 55 66 becomes "66:55:44:33:22:11". The packet needs at least
        // eight tokens.
        String mac = das[7]+":"+das[6]+":"+das[5]+":"+das[4]+":"+das[3]+":"+das[2];
        for (BluetoothOprationCallback BOcallback : BOcallbackList){
            BOcallback.onReadMacAddress(mac);
        }
    }

    private void setE4(String[] das) {
        // das[2] is parsed from hex and passed on unchanged as the status.
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onResetScaleParam(Integer.parseInt(das[2], 16));
        }
    }

    private void setE2(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            // Same status pattern as setE4, reported through onQuitPureGuestMode.
            BOcallback.onQuitPureGuestMode(Integer.parseInt(das[2], 16));
        }
    }

    private void setE1(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            // Same status pattern as setE4, reported through onPureGuestMode.
            BOcallback.onPureGuestMode(Integer.parseInt(das[2], 16));
        }
    }

    private void setD1(String[] das) {
        // Records arrive as packet pairs: das[2] is the packet number and das[1] the last packet
        // number. Two records arrive as packets 1, 2, 3 and 4.
        int temp = Integer.parseInt(das[2], 16);
        // An odd number opens a record and the next even number completes it.
        if (temp % 2 != 0) { // 判断是不是第一包数据
            datainfo = new TestDataInfo();
            // The timestamp is four bytes, low byte first. Joining das[7] down to das[4] gives
            // big-endian hex, so 5D 4C 3B 2A reads "2A3B4C5D". The offset subtracted in setF8 is
            // added back, and the time is formatted in the device's default time zone.
            Integer inttime = Integer.parseInt(das[7] + das[6] + das[5] + das[4], 16);
            inttime += 946656000;
            Date tempDate = new Date((long) inttime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(tempDate);
            Log.i("info", "time:" + time);

            datainfo.setTime(time);// 时间
            // The value is in tenths: "02" "BC" is 0x02BC = 700, which gives 70.0.
            double temp1 = Integer.parseInt(das[8] + das[9], 16);
            double w = temp1 / 10;
            datainfo.setWeight(w + "");// 体重
            if (historyHeight > 0) {
                // Height is in centimetres, hence the factor 10000: 70 / (170 * 170) * 10000 =
                // 24.22, formatted as "24.2". Without a history height, BMI stays unset.
                datainfo.setBmi(df.format(w / (historyHeight * historyHeight) * 10000d));
            }
            double tem = Integer.parseInt(das[10] + das[11], 16);
            double bf = tem / 10;
            datainfo.setBf(bf + "");// 体脂率

            tem = Integer.parseInt(das[12] + das[13], 16);
            double watrer = tem / 10;
            datainfo.setWatrer(watrer + "");// 水分

        } else {
            double temp1 = Integer.parseInt(das[4] + das[5], 16);
            double muscle = temp1 / 10;
            datainfo.setMuscle(muscle + "");// 肌肉量

            temp1 = Integer.parseInt(das[6] + das[7], 16);
            double bone = temp1 / 10;
            datainfo.setBone(bone + "");// 骨量

            // Basal metabolism is a raw integer, not tenths.
            Integer bmr = Integer.parseInt(das[8] + das[9], 16);
            datainfo.setBmr(bmr + "");// 基础代谢

            double temp2 = Integer.parseInt(das[10] + das[11], 16);
            double sfat = temp2 / 10;
            datainfo.setSfat(sfat + "");// 皮下脂肪

            // Visceral fat level and body age are single bytes.
            double infat = Integer.parseInt(das[12], 16);
            datainfo.setInfat(infat + "");// 体内脂肪等级

            Integer bodyAge = Integer.parseInt(das[13], 16);
            datainfo.setBodyage(bodyAge + "");// 身体年龄

            // This is the same condition under which BMI was set, so getBmi has a value to parse.
            if (historyHeight > 0) {
                double ryfitIndex = getRyfitIndex(infat, Double.parseDouble(datainfo.getBmi()),
                        bodyAge, historyAge);
                datainfo.setRyfitIndex(ryfitIndex+"");// 综合指数
            }

            // Only completed records are added, so a lone first packet never appears in the list.
            listDataInfo.add(datainfo);


        }
        if (bluetoothService != null) {
            // Every packet is acknowledged with its first three tokens: "D1 04 04 ..." is answered
            // with "FAD10404".
            bluetoothService.WriteValue("FA" + das[0] + das[1] + das[2]);
            // The values are compared as numbers, so "0A" and "0a" are equal.
            if (Integer.parseInt(das[1], 16) == Integer.parseInt(das[2], 16)) {
                for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                    BOcallback.onSelectUserScale(listDataInfo);
                    historyAge = 0;
                    historyHeight = 0;
                }
            }
        }
    }

    private void setC1(String[] das) {
        // A value of 0 means no stored data and reports null. Other values wait for D1 packets.
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onSelectUserScale(null);
            }
        }
    }

    private void setC2(String[] das) {
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            // das[2] is reported as the deletion status.
            BOcallback.onDeleteUserScale(Integer.parseInt(das[2], 16));
        }
    }

    private void setD2(String[] das) {

        // The weight is two bytes in tenths: "01" "F4" is 500, which gives 50.0. das[1] is parsed
        // and passed first.
        String numd2 = das[2] + das[3]; // 读取重量 D2300000 C8

        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onWeight(Integer.parseInt(das[1], 16), Integer.parseInt(numd2, 16) / 10d);
        }
    }

    private void setD0(String[] das) {
        // Cleared on every D0 packet, so the list given to submitTestData holds only the current
        // record.
        listDataInfo.clear();
        int temp = Integer.parseInt(das[2], 16);
        // Packet 1 carries time, weight, fat and water; any other number is treated as the second
        // half.
        if (temp != 1) {
            // The second packet uses the same layout as the even D1 packet.
            double temp1 = Integer.parseInt(das[4] + das[5], 16);
            double muscle = temp1 / 10;
            datainfo.setMuscle(muscle + "");// 肌肉量

            temp1 = Integer.parseInt(das[6] + das[7], 16);
            double bone = temp1 / 10;
            datainfo.setBone(bone + "");// 骨量

            Integer bmr = Integer.parseInt(das[8] + das[9], 16);
            datainfo.setBmr(bmr + "");// 基础代谢

            double temp2 = Integer.parseInt(das[10] + das[11], 16);
            double sfat = temp2 / 10;
            datainfo.setSfat(sfat + "");// 皮下脂肪

            double infat = Integer.parseInt(das[12], 16);
            datainfo.setInfat(infat + "");// 体内脂肪等级

            Integer bodyAge = Integer.parseInt(das[13], 16);
            datainfo.setBodyage(bodyAge + "");// 身体年龄
            // scaleAge is above zero only after the five-argument selectUserScale. The record is
            // submitted first and the index is computed afterwards.
            if (scaleAge > 0) {
                listDataInfo.add(datainfo);
                mVerificationUtil.submitTestData(listDataInfo, String.valueOf(scaleHeight), scaleOpenId);
                double ryfitIndex = getRyfitIndex(infat, Double.parseDouble(datainfo.getBmi()),
                        bodyAge, scaleAge);
                datainfo.setRyfitIndex(ryfitIndex+"");// 综合指数
            }

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onTestDataInfo(datainfo);
                // When at least one callback is registered, this zeroing means the next
                // measurement is submitted and indexed only after another selectUserScale call.
                scaleAge = 0;
                scaleHeight = 0;
            }
        } else {
            // The first packet uses the same layout as the odd D1 packet, but BMI is based on
            // scaleHeight.
            datainfo = new TestDataInfo();
            Integer inttime = Integer.parseInt(das[7] + das[6] + das[5] + das[4], 16);
            inttime += 946656000;
            Date tempDate = new Date((long) inttime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(tempDate);
            Log.i("info", "time:" + time);

            datainfo.setTime(time);// 时间
            double temp1 = Integer.parseInt(das[8] + das[9], 16);
            double w = temp1 / 10;
            datainfo.setWeight(w + "");// 体重
            if (scaleHeight > 0) {
                datainfo.setBmi(df.format(w / (scaleHeight * scaleHeight) * 10000d));
            }
            double tem = Integer.parseInt(das[10] + das[11], 16);
            double bf = tem / 10;
            datainfo.setBf(bf + "");// 体脂率

            tem = Integer.parseInt(das[12] + das[13], 16);
            double watrer = tem / 10;
            datainfo.setWatrer(watrer + "");// 水分
        }

        if (bluetoothService != null) {
            // Each accepted D0 packet is acknowledged with its first three tokens.
            bluetoothService.WriteValue("FA" + das[0] + das[1] + das[2]);
        }

    }

    /*
     * B5 序号 帐号 序号 数字序号 身高 年龄 性别
     */
    private void setUserData(String[] das) {
        // The height is stored in half centimetres above 100 and truncated: 141 gives 170.5,
        // stored as 170.
        Integer intheight = (int) (100 + (Integer.parseInt(das[4], 16)) * 0.5);
        User user = new User();
        // Every field is converted from hex to decimal text, so "0A" becomes "10".
        user.setCmdId(Integer.parseInt(das[0], 16) + "");
        user.setAccount(Integer.parseInt(das[1], 16) + "");
        user.setIndex(Integer.parseInt(das[2], 16) + "");
        user.setNumericalOder(Integer.parseInt(das[3], 16) + "");
        user.setHeight(intheight + "");
        user.setAge(Integer.parseInt(das[5], 16) + "");
        user.setSex(Integer.parseInt(das[6], 16) + "");
        listUser.add(user);
    }

    private void setA0(String[] das) {
        // 1 means the user exists, 0 means it does not, and any other value is reported as -1.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUserIsExist(1); // 存在
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUserIsExist(0); // 不存在
            }
            return;
        }

        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onUserIsExist(-1); // 命令无效
        }
    }

    private void setA3(String[] das) {
        // Same 1, 0 or -1 mapping as setA0.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUpdateUser(1); // 更新用户信息成功
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onUpdateUser(0); // 失败
            }
            return;
        }

        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onUpdateUser(-1); // 命令无效
        }
    }

    private void setA2(String[] das) {
        // Same 1, 0 or -1 mapping as setA0.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onDeleteUser(1); // 删除用户成功
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onDeleteUser(0); // 失败
            }
            return;
        }

        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onDeleteUser(-1); // 命令无效
        }
    }

    /*
     * 创建新用户 0左下角 1右下角 2左上角 3 右上角 4 面板显示请求 5 面板显示确认
     */
    private void setA1(String[] das) {
        // Values 0 to 3 go to onCreateNewUser unchanged, 4 goes to onWriteNumber and 5 goes to
        // onReadNumber. Any other value notifies no one.
        if (Integer.parseInt(das[2], 16) == 0) {

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(0);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(1);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 2) {

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(2);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 3) {

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onCreateNewUser(3);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 4) {// 请求

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onWriteNumber(4);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 5) {// 确认

            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                // The digits stay as hex text and are not parsed: "01" "02" "03" gives "010203".
                BOcallback.onReadNumber(das[3] + das[4] + das[5]);
            }
            return;
        }

    }

    /*
     * C0 00 未存在 C0 01 存在 C0 98 命令无效
     */
    private void setC0(String[] das) {
        // Same 1, 0 or -1 mapping as setA0.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onSelectUserScale(1);
            }
            return;
        }
        if (Integer.parseInt(das[2], 16) == 0) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onSelectUserScale(0);
            }
            return;
        }
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onSelectUserScale(-1);
        }
    }

    /*
     * A4 99 帐号 实际高度 年龄 性别，身高 = 100 + 原始值 * 0.5
     */
    private void setA4(String[] das) {
        // A status of 1 reports null and no user is decoded.
        if (Integer.parseInt(das[2], 16) == 1) {
            for (BluetoothOprationCallback BOcallback : BOcallbackList) {
                BOcallback.onGetUserInfo(null);
            }
            return;
        }
        // 数据需要解析
        Integer intheight = (int) (100 + 0.5 * (Integer.parseInt(das[3], 16)));
        User user = new User();
        user.setAge(Integer.parseInt(das[4], 16) + "");
        user.setHeight(intheight + "");
        user.setSex(Integer.parseInt(das[5], 16) + "");
        for (BluetoothOprationCallback BOcallback : BOcallbackList) {
            BOcallback.onGetUserInfo(user);
        }
    }

    /*
     * 体脂称发来 F8 后回复 FA F8 + Time，Time 为当前秒数减去 946656000，低字节在前
     */
    private void setF8() {
        String hexStrTime = "";
        // Current Unix seconds, truncated to int.
        int timeNow = (int) (System.currentTimeMillis() / 1000);
        timeNow -= 946656000;
        // Integer.toHexString adds no leading zeros, so a value below 10000000 hex has fewer than
        // eight digits and nothing is sent.
        String tenStr = Integer.toHexString(timeNow).toUpperCase();

        if (tenStr != null && tenStr.length() == 8) { // 长度8
            // The bytes are reversed so that the low byte comes first: "2A3B4C5D" becomes
            // "5D4C3B2A", and the scale is sent "FAF85D4C3B2A".
            hexStrTime = tenStr.substring(6) + tenStr.substring(4, 6) + tenStr.substring(2, 4)
                    + tenStr.substring(0, 2);
            if (bluetoothService != null) {
                bluetoothService.WriteValue("FAF8" + hexStrTime);
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the binder comes from the in-process BluetoothService's
            // LocalBinder.
            bluetoothService = ((BluetoothService.LocalBinder) service)
                    .getService();
            if (!bluetoothService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                isInitSuccess = true;
                // Connects the device stored by an earlier connect call made before the binding
                // finished.
                if (device != null) {
                    bluetoothService.connect(device.getAddress());
                }
                Log.e(TAG, "mBluetoothLeService is okay");
            }
        }
    };

    public void connect(BluetoothDevice device) {
        // The device is stored so that onServiceConnected connects it if the binding has not
        // completed yet.
        this.device = device;
        if (isInitSuccess) {
            bluetoothService.connect(device.getAddress());
        }
    }

    public void disconnect() {
        // Does nothing before the binding completes.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
        }
    }

    public IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.raldenex.ryfibluetoothlibrary.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    /**
     * 获取综合指数
     */
    private double getRyfitIndex(double infat, double bmi, double bodyAge,int age) {
        // A record with no visceral fat, BMI or body age scores 0 rather than going through the
        // formula.
        if (infat == 0 && bmi == 0 && bodyAge == 0) {
            return  0;
        }
        double index = 0;
        // Each visceral fat level costs 4 points: level 8 gives 68.
        infat = 100 - 4 * infat;
        // BMI is scored by its distance t from 20. Within -2 to +4 it loses 3 points per unit: BMI
        // 22 gives t = 2 and a score of 94.
        double t = bmi - 20;
        if (t == 0) {
            bmi = 100;
        } else if ((t < 0 && t >= -2) || (t > 0 && t <= 4)) {
            bmi = 100-3*Math.abs(t);
        } else if(t < -2) {
            // Below 18 the score drops 5 points per unit beyond the value at 18: BMI 17 gives t =
            // -3 and 100 - (6 + 5) = 89.
            bmi = 100 - (6 + 5 * (18 - t - 20));
        } else{
            // Above 24 the score drops 5 points per unit: BMI 26 gives t = 6 and 100 - (12 + 10) =
            // 78.
            bmi =100 - (12 + 5 * (t + 20 - 24));
        }
        // Each year that body age exceeds real age costs 2 points from 85: body age 32 at real age
        // 30 gives 81.
        bodyAge = 85 - 2 * (bodyAge - age);
        // With scores of 94, 68 and 85, the index is 28.2 + 13.6 + 42.5 = 84.3.
        index = 0.3 * bmi + 0.2 * infat + 0.5 * bodyAge;
        return index;
    }
}
