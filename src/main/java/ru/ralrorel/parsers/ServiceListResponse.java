package ru.ralrorel.parsers;

import ru.ralrorel.model.Service;

/**
 * Reply of GET get/... and the preloaded raw list: {"err":0,"list":[Service, ...]}; Gson resolves
 * the list's element type from this class.
 */
public class ServiceListResponse extends ListResponse<Service> {
}
