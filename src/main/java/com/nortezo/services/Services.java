/*
 * Constants for the five platform services, each pairing a service id with the class names of its
 * interface and implementation. LocalServiceFactory.getServiceDefinition finds them by reading
 * these public static fields, so a new public ServiceDefinition field here can be found by its id
 * with no other change. Ids must differ, since definitions compare by id.
 */
package com.nortezo.services;

import com.nortezo.ServiceDefinition;

/**
 * 平台服务的定义
 */
public class Services {
    public static final ServiceDefinition CONFIG_SERVICE = new ServiceDefinition("configService",
        "com.nortezo.services.config.ConfigService", "com.nortezo.services.config.ConfigServiceImpl");

    public static final ServiceDefinition ORGANIZATION_SERVICE = new ServiceDefinition("organizationService",
        "com.nortezo.services.organization.OrganizationService",
        "com.nortezo.services.organization.OrganizationServiceImpl");

    public static final ServiceDefinition QUERY_SERVICE = new ServiceDefinition("queryService",
        "com.nortezo.services.query.QueryService", "com.nortezo.services.query.QueryServiceImpl");

    public static final ServiceDefinition REPORT_SERVICE = new ServiceDefinition("reportService",
        "com.nortezo.services.report.ReportService", "com.nortezo.services.report.ReportServiceImpl");

    public static final ServiceDefinition LOV_SERVICE = new ServiceDefinition("lovService",
        "com.nortezo.services.lov.LovService", "com.nortezo.services.lov.LovServiceImpl");
}
