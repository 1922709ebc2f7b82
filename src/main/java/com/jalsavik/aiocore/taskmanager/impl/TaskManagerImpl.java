/*
 * Implements TaskManager with an empty body that declares no fields or methods.
 */
package com.jalsavik.aiocore.taskmanager.impl;

import com.jalsavik.aiocore.taskmanager.TaskManager;

public class TaskManagerImpl implements TaskManager {
}
