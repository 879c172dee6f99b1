package com.lanviza.flutter;

/**
 * Test stand-in for the Flutter plugin, whose presence turns the SDK's own capture off.
 * Only EngineProvidersTest's own run has it on the class path (pom.xml).
 */
public class LanviZaFlutterPlugin {
}
