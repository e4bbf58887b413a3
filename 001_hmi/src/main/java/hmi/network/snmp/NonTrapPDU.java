package hmi.network.snmp;

import java.util.ArrayList;
import java.util.List;

/**
 * An SNMP PDU other than the SNMPv1 Trap-PDU.
 * <br/>
 * Types (unsigned): 160 GetRequest, 161 GetNextRequest, 162 Response, 163 SetRequest, 165 GetBulkRequest,
 * 166 InformRequest, 167 SNMPv2-Trap, 168 Report.
 */
public class NonTrapPDU {

    private final int type;
    private int requestId;
    private int errorStatus;
    private int errorIndex;
    private final List<VarBind> varBindList = new ArrayList<VarBind>();

    public NonTrapPDU(int type) {
        this.type = type;
    }

    /**
     * @return the PDU type as unsigned value (e.g. 162 for a Response)
     */
    public int getType() {
        return type;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the RFC 3416 error-status (0 noError, 2 noSuchName, 5 genErr, ...)
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * @return the 1-based index of the variable binding that caused the error
     */
    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    public List<VarBind> getVarBindList() {
        return varBindList;
    }

    public void addVarBind(VarBind varBind) {
        varBindList.add(varBind);
    }

    @Override
    public String toString() {
        return "PDU type: " + type + ", request-id: " + requestId + ", error-status: " + errorStatus
                + ", error-index: " + errorIndex + ", " + varBindList;
    }
}
