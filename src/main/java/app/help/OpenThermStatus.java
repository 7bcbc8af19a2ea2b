package app.help;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Register;

import java.text.DecimalFormat;

public class OpenThermStatus {

    private DeviceApi api;
    private Register otStatus;
    private DecimalFormat decimalFormat = new DecimalFormat("0");

    public OpenThermStatus(DeviceApi api) {
        this.api = api;
        // The status register is looked up once here, so the flag methods below read this same
        // instance and assume it was found.
        otStatus = api.getRegister(0, "ot_status");
    }

    /**
     * @return OpenTherm max CV setpoint value.
     */
    public float getMaxChSetpoint() {
        Register ot_ch_sp = api.getRegister(0, "ot_ch_sp");
        // The limit register is parsed with the upper bound of the setpoint register as its
        // fallback, 100 when that bound is absent.
        return api.getRegister(0, "ot_ch_max_sp").parseFloatValue(ot_ch_sp.parseValueMax(100));
    }

    /**
     * @return OpenTherm max DHW setpoint value.
     */
    public float getMaxDhwSetpoint() {
        Register ot_dhw_sp = api.getRegister(0, "ot_dhw_sp");
        return api.getRegister(0, "ot_dhw_max_sp").parseFloatValue(ot_dhw_sp.parseValueMax(100));
    }

    /**
     * @return OpenTherm min CV setpoint value.
     */
    public float getMinChSetpoint() {
        Register ot_ch_sp = api.getRegister(0, "ot_ch_sp");
        // Falls back to the setpoint register's lower bound, 0 when none, if the min register
        // gives no value.
        return api.getRegister(0, "ot_ch_min_sp").parseFloatValue(ot_ch_sp.parseValueMin(0));
    }

    /**
     * @return OpenTherm min DHW setpoint value.
     */
    public float getMinDhwSetpoint() {
        Register ot_dhw_sp = api.getRegister(0, "ot_dhw_sp");
        return api.getRegister(0, "ot_dhw_min_sp").parseFloatValue(ot_dhw_sp.parseValueMin(0));
    }

    /**
     * @return formatted Dhw Temperature. Returns --- if the register is missing.
     */
    public String getDhwTemperature() {
        final Register reg = api.getRegister(0, "ot_dhwt");
        String dhw_temperature = "---";
        if (reg != null) {
            // The "0" pattern drops the fraction, so 21.6 becomes "22" followed by the register's
            // unit.
            dhw_temperature = decimalFormat.format(reg.parseFloatValue(0)) + reg.unit;
        }
        return dhw_temperature;
    }

    /**
     * @return formatted Dhw SetPoint Temperature. Returns --- if the register is missing.
     */
    public String getDhwSetpointText() {
        final Register reg = api.getRegister(0, "ot_dhw_sp");
        String dhw_sp = "---";
        if (reg != null) {
            dhw_sp = decimalFormat.format(reg.parseFloatValue(0)) + reg.unit;
        }
        return dhw_sp;
    }

    /**
     * @return formatted flow temperature value. Returns --- if the register is missing.
     */
    public String getFlowTemperature() {
        final Register reg = api.getRegister(0, "ot_fwt");
        String boiler_temperature = "---";
        if (reg != null) {
            boiler_temperature = decimalFormat.format(reg.parseFloatValue(0)) + reg.unit;
        }
        return boiler_temperature;
    }

    /**
     * @return formatted relative modulation value. Returns --- if the register is missing.
     */
    public String getRelativeModulation() {
        final Register reg = api.getRegister(0, "ot_rmod");
        String rmod = "---";
        if (reg != null) {
            rmod = decimalFormat.format(reg.parseFloatValue(0)) + reg.unit;
        }
        return rmod;
    }

    public boolean isChActive() {
        // Bit 1 of the status word; a value of 2 means CH active, and 3 means active with a fault.
        return (otStatus.parseIntValue(0) & (1 << 1)) != 0;
    }

    public boolean isFault() {
        // Bit 0 of the status word marks a fault, so any odd value reports true.
        return (otStatus.parseIntValue(0) & (1)) != 0;
    }


    public boolean isFlameOn() {
        // Bit 3 of the status word; a value of 8 means the flame is on.
        return (otStatus.parseIntValue(0) & (1 << 3)) != 0;
    }

    public boolean isCommOk() {
        final Register ot_comm = api.getRegister(0, "ot_comm");
        // A missing comm register counts as no communication rather than an error.
        if (ot_comm == null) return false;
        // Only the exact value 1 counts as OK; any other value, including 0, reads as not OK.
        return ot_comm.parseIntValue(0) == 1;
    }

}
