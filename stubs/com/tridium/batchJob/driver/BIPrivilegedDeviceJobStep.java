// Stand-in for the batch job module's privileged step marker (com.tridium.batchJob.driver): a step
// that may run on a device whose security check (default credentials) would refuse other steps.
package com.tridium.batchJob.driver;

public interface BIPrivilegedDeviceJobStep
{
}
