/*
 * Holds one unit's last known or user-edited state together with four schedule slots, and records
 * when it was changed or sent. Each setter stamps changeTime with the current clock, but only when
 * the new value differs. setSchedule stamps changeTimeSched on every accepted call. DeviceManager
 * treats a non-zero stamp as a pending edit: it sends the edit after its update interval and skips
 * refreshing that device meanwhile. equals compares state fields and schedules but no timestamps,
 * so a refresh can tell when the device itself reports different values.
 */
package com.alvatra.accontrol.device;

public class Device {

    public static final byte MIN_SUPPORTED_TEMP = 18;
    public static final byte MAX_SUPPORTED_TEMP = 30;

    public static final byte FAN_AUTO = 0;
    public static final byte FAN_VERY_LOW = 1;
    public static final byte FAN_LOW = 2;
    public static final byte FAN_MIDDLE = 3;
    public static final byte FAN_HIGH = 4;
    public static final byte FAN_VERY_HIGH = 5;

    public static final byte MODE_AUTO = 0;
    public static final byte MODE_COOLING = 1;
    public static final byte MODE_FAN = 2;
    public static final byte MODE_HEAT = 3;
    public static final byte MODE_DRY = 4;

    public static final byte MAX_SCHEDULES = 4;

    /**
     * Zero means no pending edit; resetChangeTime restores that state.
     */
    private long changeTime = 0;                        // Store time, when device's data has been changed
    private long sendTime = 0;                          // Store time, when devices data has been sent
    private long changeTimeSched = 0;                   // Store time, when device's schedule data has been changed

    private byte number;
    private short startAddress;

    private boolean enabled = false;
    private byte mode = MODE_AUTO;
    private byte fanSpeed = 0;
    private byte actualTemperature = MIN_SUPPORTED_TEMP;
    private byte setTemperature = MIN_SUPPORTED_TEMP;
    private boolean panelLock = false;
    private boolean swingEnabled = false;
    /**
     * Starts true and is cleared only in the constructor; the setters do not re-check ranges, so
     * setMode with an out-of-range value leaves it unchanged.
     */
    private boolean properlyConfigured = true;
    private boolean plasmaEnabled = false;
    private short unitError = 0;

    /**
     * Has MAX_SCHEDULES slots indexed by schedule number minus one; setSchedule never stores null,
     * but the constructor copies a given array's entries as they are.
     */
    private DeviceSchedule[] scheduleArr;

    /**
     * DeviceManager calls onDeviceStateChanged after replacing a device with a newer read, and
     * onDeviceStateSent after a successful send of data or schedule.
     */
    public interface DeviceStateListener {
        public void onDeviceStateChanged(Device device);
        public void onDeviceStateSent(Device device);

    }

    /**
     * The caller's array is not kept; its entries are copied into a new array, so later slot
     * changes to that array do not affect this device, though the DeviceSchedule objects are
     * shared.
     */
    public Device(byte _number, short _startAddress, boolean _enabled, byte _mode, byte _fanSpeed, byte _actualTemperature, byte _setTemperature,
                  boolean _panelLock, boolean _swingEnabled, boolean _plasmaEnabled, short _unitError, DeviceSchedule[] _scheduleArr)
    {
        scheduleArr = new DeviceSchedule[MAX_SCHEDULES];

        number = _number;
        startAddress = _startAddress;
        enabled = _enabled;
        mode = _mode;
        fanSpeed = _fanSpeed;
        actualTemperature = _actualTemperature;
        setTemperature = _setTemperature;
        panelLock = _panelLock;
        swingEnabled = _swingEnabled;
        plasmaEnabled = _plasmaEnabled;
        unitError = _unitError;

        // For example, mode 5, fan speed 6 or set temperature 31 each clear the flag; 18 and 30
        // are accepted.
        if(mode < MODE_AUTO || mode > MODE_DRY)
        {
            properlyConfigured = false;
        }

        if(fanSpeed < FAN_AUTO || fanSpeed > FAN_VERY_HIGH)
        {
            properlyConfigured = false;
        }

        if(setTemperature < MIN_SUPPORTED_TEMP || setTemperature > MAX_SUPPORTED_TEMP)
        {
            properlyConfigured = false;
        }

        // Device schedule is optional. If not given, create empty schedules
        if(_scheduleArr == null || _scheduleArr.length != MAX_SCHEDULES)
        {
            // Runs when no array is given or its length is not four, so every slot gets a fresh
            // default schedule.
            for(int i=1; i<=MAX_SCHEDULES; i++)
            {
                scheduleArr[i-1] = new DeviceSchedule();
            }
        } else
        {
            for(int i=1; i<=MAX_SCHEDULES; i++)
            {
                scheduleArr[i-1] = _scheduleArr[i-1];
            }
        }
    }

    public long getChangeTime() { return (changeTime); }
    public long getSchedChangeTime() { return (changeTimeSched); }
    /**
     * Private, so a pending edit is marked only by a setter that actually changes a value.
     */
    private void setChangeTime() {
        changeTime = System.currentTimeMillis();
    }

    // Store time, when devices data has been sent
    public long getSendTime() {
        return (sendTime);
    }
    /**
     * DeviceManager's refresh skips the device for BLOCK_SEND_DEVICES ms after this stamp, so a
     * read does not overwrite values just sent.
     */
    public void setSendTime( ) {
        sendTime = System.currentTimeMillis();
    }

    private void setSchedChangeTime() {
        changeTimeSched = System.currentTimeMillis();
    }

    /**
     * Clearing to zero ends the pending state that DeviceManager's isUpdateNeeded and
     * refreshDevices test for.
     */
    public void resetChangeTime() {
        changeTime = 0;
    }
    public void resetSendTime() {
        sendTime = 0;
    }

    public void resetSchedChangeTime() {
        changeTimeSched = 0;
    }

    public byte getNumber() {
        return number;
    }

    public short getStartAddress() {
        return startAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean _enabled)
    {
        // Comparing first means writing the same value again keeps an existing stamp and its age
        // unchanged; the same pattern holds in every setter below.
        if(enabled != _enabled)
        {
            setChangeTime();
        }

        enabled = _enabled;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte _mode)
    {
        if(mode != _mode)
        {
            setChangeTime();
        }

        mode = _mode;
    }

    public byte getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(byte _fanSpeed)
    {
        if(fanSpeed != _fanSpeed)
        {
            setChangeTime();
        }

        fanSpeed = _fanSpeed;
    }

    public byte getActualTemperature() {
        return actualTemperature;
    }

    public byte getSetTemperature() {
        return setTemperature;
    }

    public void setSetTemperature(byte _setTemperature)
    {
        if(setTemperature != _setTemperature)
        {
            setChangeTime();
        }

        setTemperature = _setTemperature;
    }

    public boolean isPanelLock() {
        return panelLock;
    }

    public void setPanelLock(boolean _panelLock)
    {
        if(panelLock != _panelLock)
        {
            setChangeTime();
        }

        panelLock = _panelLock;
    }

    public boolean isSwingEnabled() {
        return swingEnabled;
    }

    public void setSwingEnabled(boolean _swingEnabled)
    {
        if(swingEnabled != _swingEnabled)
        {
            setChangeTime();
        }

        swingEnabled = _swingEnabled;
    }

    public boolean isPlasmaEnabled() {
        return plasmaEnabled;
    }

    public void setPlasmaEnabled(boolean _plasmaEnabled)
    {
        if(plasmaEnabled != _plasmaEnabled)
        {
            setChangeTime();
        }

        plasmaEnabled = _plasmaEnabled;
    }

    public short getUnitError() {
        return unitError;
    }

    /**
     * Numbers are 1-based (1-4). An out-of-range number or a null schedule returns false and
     * leaves the stamp as it is; an accepted call stamps even if the schedule equals the old one.
     */
    public boolean setSchedule(int group, DeviceSchedule deviceSchedule)
    {
        if(group < 1 || group > MAX_SCHEDULES || deviceSchedule == null)
        {
            return false;
        } else
        {
            scheduleArr[group-1] = deviceSchedule;
            setSchedChangeTime();
            return true;
        }
    }

    /**
     * Returns null for numbers outside 1-4 instead of throwing.
     */
    public DeviceSchedule getSchedule(int group)
    {
        if(group < 1 || group > MAX_SCHEDULES)
        {
            return null;
        } else
        {
            return scheduleArr[group-1];
        }
    }

    /**
     * Reflects only the values given to the constructor.
     */
    public boolean isProperlyConfigured()
    {
        return properlyConfigured;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares number, address, enabled, mode, fan speed, both temperatures, panel lock, swing,
        // plasma, unit error and the four schedules. Timestamps are not compared, so a device with a
        // pending edit still equals a fresh read with the same values.
        if(!(obj instanceof Device))
        {
            return false;
        }

        Device device = (Device)obj;

        if(number != device.getNumber()) return false;
        if(startAddress != device.getStartAddress()) return false;
        if(enabled != device.enabled) return false;
        if(mode != device.getMode()) return false;
        if(fanSpeed != device.getFanSpeed()) return false;
        if(actualTemperature != device.getActualTemperature()) return false;
        if(setTemperature != device.getSetTemperature()) return false;
        if(panelLock != device.isPanelLock()) return false;
        if(swingEnabled != device.isSwingEnabled()) return false;
        if(plasmaEnabled != device.isPlasmaEnabled()) return false;
        if(unitError != device.getUnitError()) return false;

        for(int i=1; i<=MAX_SCHEDULES; i++)
        {
            // Schedules are compared in order 1-4 with DeviceSchedule.equals, called on this
            // device's entry.
            if(!getSchedule(i).equals(device.getSchedule(i))) return false;
        }

        return true;
    }
}
