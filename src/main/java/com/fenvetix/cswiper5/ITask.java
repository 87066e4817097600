/*
 * Declares how a task starts from an IInstruct command, optionally with parameter bytes, and how
 * it stops or resets.
 */
package com.fenvetix.cswiper5;

public interface ITask {

	void Start(IInstruct.CMD cmd);
    void Start(IInstruct.CMD cmd, byte[] param);

	void Stop();
	
	void Reset();
}
