// Stand-in for the platform's mobile bill form plug-in.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends kd.bos.bill.AbstractBillPlugIn {
}
