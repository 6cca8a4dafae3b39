// Stand-in for the platform's base-data form plug-in.
package kd.bos.base;

public abstract class AbstractBasePlugIn extends kd.bos.bill.AbstractBillPlugIn {
}
