/*
 * Converts between raw 16-bit register values and Device objects for one unit. getDevice decodes
 * seven status registers and eight schedule registers into a Device with four schedules. It
 * returns null when either array is too short, or when register 0 has neither the air-conditioner
 * bit nor the vent bit. getFrameDeviceData and getFrameDeviceScheduleData go the other way: they
 * pack a Device's writable fields into big-endian byte arrays in which register n occupies bytes
 * 2n and 2n+1. Both directions share the schedule masks and shifts, so a layout change must be
 * made in the encoder and the decoder together.
 */
package com.alvatra.accontrol.connection;

import android.util.Log;

import com.alvatra.accontrol.device.Device;
import com.alvatra.accontrol.device.DeviceSchedule;

/**
 * Only static methods and constants; no state is kept between calls.
 */
public class SynergyLgRequestBuilder {
    /**
     * Schedule k (1-4) uses registers 2(k-1) and 2(k-1)+1, so four schedules need eight registers.
     */
    public static final short  DEVICE_SCHEDULE_DATA_LENGTH = 8;         // Four schedules * 2 registers
    /**
     * Index 0 holds the number and type bits; indexes 1 to 6 hold fan speed, mode, set
     * temperature, flags, actual temperature and error code.
     */
    public static final short  DEVICE_DATA_LENGTH = 7;                  // Seven device registers

    // Devices data
    private static final short GROUP_NUMBER_MASK        = (short)0x00f0;       // Bits 4-7
    private static final short UNIT_NUMBER_MASK         = (short)0x000f;       // Bits 0-3

    private static final short ENABLED_MASK             = (short)0x0001;       // Bits 0
    private static final short SWING_MASK               = (short)0x0008;       // Bits 3

    private static final short FAN_SPEED_MASK           = (short)0x00ff;       // Bits 0-7

    private static final short MODE_MASK                = (short)0x00ff;       // Bits 0-7

    private static final short SET_TEMPERATURE_MASK     = (short)0x00ff;       // Bits 0-7
    private static final short ACTUAL_TEMPERATURE_MASK  = (short)0x00ff;       // Bits 0-7

    /**
     * Same bit as PLASMA_MASK: bit 9 counts as vent when read from register 0 and as plasma when
     * read from register 4.
     */
    private static final short VENT_MASK                = (short)0x0200;       // Bits 9
    private static final short PLASMA_MASK              = (short)0x0200;       // Bits 9
    private static final short AC_MASK                  = (short)0x0400;       // Bits 10

    private static final short UNIT_ERROR_MASK          = (short)0x00ff;       // Bits 0-7

    private static final short PANEL_LOCK_MASK          = (short)0x0040;       // Bits 6

    // Devices schedule data
    private static final short SCHED_ENABLED_MASK       = (short)0x0080;       // Bits 7

    private static final short SCHED_START_HOUR         = (short)0x07c0;       // Bits 6-10
    private static final short SCHED_START_MINUTE       = (short)0x003f;       // Bits 0-5

    private static final short SCHED_SET_TEMP           = (short)0x1f00;       // Bits 8-12
    private static final short SCHED_DAYS               = (short)0x007f;       // Bits 0-6

    /**
     * Kept as int so the mask has no sign bits above bit 15, and the masked value of a
     * sign-extended short stays non-negative.
     */
    private static final int   SCHED_T0T4               = 0xf800;              // Bits 11-15
    private static final int   SCHED_T5T7               = 0xe000;              // Bits 13-15


    /**
     * deviceAddress is stored in the Device as given and is not used to index the arrays, so both
     * arrays must start at the unit's first register.
     */
    static public Device getDevice(short[] deviceData, short[] deviceScheduleData, short deviceAddress)
    {
        Log.v("synlg-acc", "SynergyLgRequestBuilder:getDevice() Decode device at deviceAddress=" + deviceAddress);

        if(deviceData.length < DEVICE_DATA_LENGTH)
        {
            Log.v("synlg-acc", "SynergyLgRequestBuilder:getDevice() Device data too short. Expected 14 bytes !");
            return null;
        }

        // Air conditioner or vent bit
        boolean ac = ((deviceData[0] & (AC_MASK | VENT_MASK)) > 0);
        // Keeps the whole low byte of register 0, so the number combines the group nibble (bits
        // 4-7) and the unit nibble (bits 0-3); for example 0x0423 gives number 0x23, and bit 10
        // makes ac true.
        byte number = (byte)(deviceData[0] & 0xff);
        byte fanSpeed = (byte)(deviceData[1] & FAN_SPEED_MASK);
        byte mode = (byte)(deviceData[2] & MODE_MASK);
        byte setTemperature = (byte)(deviceData[3] & SET_TEMPERATURE_MASK);
        boolean plasma = ((deviceData[4] & PLASMA_MASK) > 0);
        boolean swing = ((deviceData[4] & SWING_MASK) > 0);
        boolean lock = ((deviceData[4] & PANEL_LOCK_MASK) > 0);
        boolean enabled = ((deviceData[4] & ENABLED_MASK) > 0);
        byte actualTemperature = (byte)(deviceData[5] & ACTUAL_TEMPERATURE_MASK);
        short unitError = (short)(deviceData[6] & UNIT_ERROR_MASK);

        // This check runs after every field is read but before the schedule length check, so a
        // non-AC unit yields null whatever the schedule array holds.
        if(!ac)
        {
            Log.v("synlg-acc", "SynergyLgRequestBuilder:getDevice() Device is NOT an air conditioner");
            return null;
        }

        if(deviceScheduleData.length < DEVICE_SCHEDULE_DATA_LENGTH)
        {
            Log.v("synlg-acc", "SynergyLgRequestBuilder:getDevice() Device schedule data too short. Expected 16 bytes !");
            return null;
        }

        // Get devices schedules
        DeviceSchedule[] deviceSchedules = new DeviceSchedule[Device.MAX_SCHEDULES];

        short schedOffset = 0;
        // The counter is 1-based to match Device schedule numbering; schedOffset moves two
        // registers per schedule, covering indexes 0 to 7.
        for(int i=1; i<=Device.MAX_SCHEDULES; i++)
        {
            boolean schedEnabled = ((deviceScheduleData[schedOffset + 1] & SCHED_ENABLED_MASK) > 0);
            // For example, first register 0x0281 gives hour (0x0280 >> 6) = 10 and minute 0x01 =
            // 1.
            byte startHour = (byte)((deviceScheduleData[schedOffset + 0] & SCHED_START_HOUR) >> 6);
            byte startMinute = (byte)(deviceScheduleData[schedOffset + 0] & SCHED_START_MINUTE);
            byte setTemp = (byte)((deviceScheduleData[schedOffset + 1] & SCHED_SET_TEMP) >> 8);
            byte days = (byte)((deviceScheduleData[schedOffset + 1]) & SCHED_DAYS);
            // Bits 11-15 of the first register give the low five bits of an 8-bit value, and bits
            // 13-15 of the second give bits 5-7; for example 0x1800 and 0x2000 give 3 + 32 = 35.
            int duration = ((deviceScheduleData[schedOffset + 0] & SCHED_T0T4) >> 11) + ((deviceScheduleData[schedOffset + 1] & SCHED_T5T7) >> 8);


            DeviceSchedule deviceSchedule = new DeviceSchedule(schedEnabled, startHour, startMinute, (byte)0, (byte)0, setTemp, days);
            // The stored duration is ten times the register value, so it ranges from 0 to 2550 in
            // steps of 10; 35 becomes 350.
            deviceSchedule.setDuration((short)(duration*10));
            deviceSchedules[i-1] = deviceSchedule;

            schedOffset += 2;
        }

        Device device = new Device(number, deviceAddress, enabled, mode, fanSpeed, actualTemperature, setTemperature,
                                    lock, swing, plasma, unitError, deviceSchedules);

        Log.v("synlg-acc", "SynergyLgRequestBuilder:getDevice() Device decoded successfully");
        return device;
    }

    /**
     * Returns 10 bytes for registers 0-4, high byte first. Register 0 stays zero, and registers
     * 1-3 get only their low byte, so each value lands where getDevice reads it. Actual
     * temperature and unit error are not written.
     */
    static public byte[] getFrameDeviceData(Device device)
    {
        byte plasmaEnabled = (byte)(device.isPlasmaEnabled() ? 1 : 0);
        byte swingEnabled = (byte)(device.isSwingEnabled() ? 1 : 0);
        byte panelLockEnabled = (byte)(device.isPanelLock() ? 1 : 0);
        byte enabled = (byte)(device.isEnabled() ? 1 : 0);

        byte fanSpeed = device.getFanSpeed();
        byte mode = device.getMode();
        byte setTemperature = device.getSetTemperature();

        // Low byte of register 4: panel lock (bit 6), swing (bit 3), enabled (bit 0)
        byte byte0 = 0;
        byte0 |= ((panelLockEnabled &0x01) << 6);
        byte0 |= ((swingEnabled & 0x01) << 3);
        byte0 |= (enabled & 0x01);

        // High byte of register 4: plasma (bit 9)
        byte byte1 = 0;
        // Bit 1 of the high byte is bit 9 of the register, matching PLASMA_MASK in getDevice.
        byte1 |= ((plasmaEnabled & 0x01) << 1);

        byte[] registers = new byte[10];

        // Register 1 is fan speed
        registers[3] = fanSpeed;
        // Register 2 is mode
        registers[5] = mode;
        // Register 3 is set temperature
        registers[7] = setTemperature;
        // Register 4 is a mix of flags
        registers[8] = byte1;
        registers[9] = byte0;

        return registers;
    }

    /**
     * Returns 16 bytes, four per schedule in order 1-4 (two big-endian registers each), reversing
     * the schedule decoding in getDevice.
     */
    static public byte[] getFrameDeviceScheduleData(Device device)
    {
        byte[] registers = new byte[16];

        int reg0, reg1;
        byte schedEnabled;
        byte startHour, startMinute, setTemperature, days;
        int duration;
        short offset = 0;

        for(int i=1; i<=Device.MAX_SCHEDULES; i++ )
        {
            DeviceSchedule schedule = device.getSchedule(i);

            // A null schedule leaves its four bytes zero, which decodes as disabled with every
            // field 0.
            if(schedule == null)
            {
                offset += 4;
                continue;
            }

            schedEnabled = (byte)(schedule.isEnabled() ? 1 : 0);
            startHour = schedule.getStartHour();
            startMinute = schedule.getStartMinute();
            setTemperature = schedule.getTempSet();
            days = schedule.getDays();

            duration = schedule.getDuration();
            // Integer division truncates, so 355 becomes 35; this undoes the ×10 applied in
            // getDevice.
            duration = duration/10;

            // Register 0
            reg0 = 0;
            // Only the low five bits of duration survive here; for 35 (0x23), 35 << 11 masked to
            // 0xf800 gives 0x1800.
            reg0 |= ((duration << 11) & SCHED_T0T4 & 0xffff);                  // Bits 11-15
            reg0 |= (((startHour << 6) & SCHED_START_HOUR & 0xffff));          // Bits 6-10
            reg0 |= (startMinute & SCHED_START_MINUTE & 0xffff);               // Bits 0-5

            // Register 1
            reg1 = 0;
            // Bits 5-7 of duration move to bits 13-15; for 35, 0x2300 masked gives 0x2000. Any
            // bits above bit 7 are dropped, so durations over 2550 wrap.
            reg1 |= ((duration << 8) & 0xffff & SCHED_T5T7);                   // Bits 13-15
            reg1 |= (((setTemperature << 8) & SCHED_SET_TEMP & 0xffff));       // Bits 8-12
            reg1 |= ((schedEnabled << 7) & SCHED_ENABLED_MASK & 0xffff);// Bits 7
            reg1 |= (days & SCHED_DAYS & 0xffff);                              // Bits 0-6

            // Register 0
            registers[offset] = (byte)((reg0 & 0xff00) >> 8);
            registers[offset + 1] = (byte)(reg0 & 0xff);

            // Register 1
            registers[offset + 2] = (byte)((reg1 & 0xff00) >> 8);
            registers[offset + 3] = (byte)(reg1 & 0xff);

            offset += 4;
        }

        return registers;
    }
}
