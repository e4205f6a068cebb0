/*
 * States a packet capture can report: off, active, limit or failed.
 */
package com.ixvilia.jinzhuan.storage.pcap

enum class PcapCaptureStatus { OFF, ACTIVE, LIMIT, FAILED }
