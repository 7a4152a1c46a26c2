/*
 * A base class for RtTransport implementations that adds no members.
 */
package ru.ralvitor.rttransport

abstract class AbstractRtTransport : RtTransport
